/*
 * Backs the group edit list, where each row shows a group's icon, name and delete/modify buttons.
 * Each bind attaches new click and touch listeners, so a recycled row carries its current
 * position. The two selected* fields remember which row's buttons are visible.
 * GroupItemTouchListener hides that row's buttons on touch-down and makes the touched row the new
 * selection, so the rows share one current selection.
 */
package app.lamp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.ble.lamp.R;

import java.util.List;

public final class GroupEditAdapter extends BaseAdapter {
    /**
     * Buttons of the row that currently shows delete/modify; null until getView or a touch sets
     * them.
     */
    Button selectedDelButton;
    Button selectedModifyButton;
    /**
     * Used by the row click listeners to send the groupdel and groupmodify broadcasts.
     */
    Context context;
    /**
     * Elements are cast to Group in getView, so every element must be a Group.
     */
    private List groups;
    private LayoutInflater inflater;

    public GroupEditAdapter(final Context c, final List groups) {
        context = c;
        inflater = LayoutInflater.from(c);
        this.groups = groups;
    }

    public final int getCount() {
        return this.groups.size();
    }

    public final Object getItem(final int index) {
        return groups.get(index);
    }

    public final long getItemId(final int index) {
        return (long) index;
    }

    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        ViewGroup itemLayout;
        // Button visibility and the name text are set again on each bind, so a recycled row does
        // not keep the previous group's buttons.
        if (convertView != null) {
            itemLayout = (ViewGroup) convertView;
        } else {
            itemLayout = (ViewGroup) this.inflater.inflate(R.layout.item_groupedit, null);
        }
        final ImageView groupIcon = (ImageView) itemLayout.findViewById(R.id.iv_groupicon);
        final TextView groupName = (TextView) itemLayout.findViewById(R.id.tv_GroupName);
        final Button groupDel = (Button) itemLayout.findViewById(R.id.btn_GroupEdit_Del);
        final Button groupModify = (Button) itemLayout.findViewById(R.id.btn_GroupEdit_Modify);
        TextView groupMove = (TextView) itemLayout.findViewById(R.id.tv_groupMove);
        Group groupItem = (Group) this.groups.get(position);

        // common == 1 appends the tv_groupedit_common string to the name; String.valueOf turns a
        // null name into "null".
        if (groupItem.common == 1) {
            groupName.setText(new StringBuilder(String.valueOf(groupItem.name)).append(
                    this.context.getResources().getString(R.string.tv_groupedit_common)).toString());
        } else {
            groupName.setText(groupItem.name);
        }

    	// img 0 to 8 picks a room icon, and any other value clears the image with resource 0.
    	// img comes from the wheel index chosen on the add screen.
    	switch (groupItem.img) {
		case 0:
			groupIcon.setImageResource(R.drawable.img_parlour);
			break;
		case 1:
			groupIcon.setImageResource(R.drawable.img_bedroom);
			break;
		case 2:
			groupIcon.setImageResource(R.drawable.img_kitchen);
			break;
		case 3:
			groupIcon.setImageResource(R.drawable.img_dining);
			break;
		case 4:
			groupIcon.setImageResource(R.drawable.img_study);
			break;
		case 5:
			groupIcon.setImageResource(R.drawable.img_balcony);
			break;
		case 6:
			groupIcon.setImageResource(R.drawable.img_lounge);
			break;
		case 7:
			groupIcon.setImageResource(R.drawable.img_bathroom);
			break;
		case 8:
			groupIcon.setImageResource(R.drawable.img_groupother);
			break;
		default:
			groupIcon.setImageResource(0);
			break;
		}
        
        if (groupItem.editable == 1) {
            groupDel.setVisibility(View.VISIBLE);
            groupModify.setVisibility(View.VISIBLE);
            // When several rows are editable, the last one bound becomes the selected row.
            this.selectedDelButton = groupDel;
            this.selectedModifyButton = groupModify;
        } else {
            groupDel.setVisibility(View.GONE);
            groupModify.setVisibility(View.GONE);
        }
        
        // If no row has been selected yet, row 0 shows its buttons whatever its editable value and
        // becomes the selection.
        if (position == 0 && this.selectedDelButton == null && this.selectedModifyButton == null) {
            groupModify.setVisibility(View.VISIBLE);
            groupDel.setVisibility(View.VISIBLE);
            this.selectedDelButton = groupDel;
            this.selectedModifyButton = groupModify;
        }
        
        groupDel.setOnClickListener(new GroupDeleteClickListener(this, position));
        groupModify.setOnClickListener(new GroupModifyClickListener(this, position));
        itemLayout.setOnTouchListener(new GroupItemTouchListener(this, groupMove, groupDel, groupModify));
        
        return itemLayout;
    }
}
