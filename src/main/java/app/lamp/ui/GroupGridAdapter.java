package app.lamp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.ble.lamp.R;

import java.util.List;

/**
 * Cells of the group grid: icon (by img, in the order of array_groupicon), name and lamp count.
 * The entry with id -1 is the "add group" cell.
 */
public final class GroupGridAdapter extends BaseAdapter {
    private final Context context;
    private final List groups;
    private final LayoutInflater inflater;

    public GroupGridAdapter(Context c, List groups) {
        context = c;
        inflater = LayoutInflater.from(c);
        this.groups = groups;
    }

    public final int getCount() {
        return groups.size();
    }

    public final Object getItem(int index) {
        return groups.get(index);
    }

    public final long getItemId(int index) {
        return index;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup cell = (ViewGroup) (convertView != null ? convertView : inflater.inflate(R.layout.item_group, parent, false));
        ImageView icon = (ImageView) cell.findViewById(R.id.iv_group_icon);
        TextView name = (TextView) cell.findViewById(R.id.tv_group_name);
        TextView count = (TextView) cell.findViewById(R.id.tv_group_count);
        Group group = (Group) groups.get(position);
        if (group.id == -1) {
            icon.setImageResource(R.drawable.img_add);
            name.setText(R.string.title_groupadd);
            count.setText("");
        } else {
            TypedArray icons = context.getResources().obtainTypedArray(R.array.array_groupicon);
            icon.setImageResource(group.img >= 0 && group.img < icons.length() ? icons.getResourceId(group.img, 0) : 0);
            icons.recycle();
            name.setText(group.name);
            count.setText(String.valueOf(group.lampCount));
        }
        return cell;
    }
}
