/*
 * Shows a dialog-style screen for choosing a time value for one lamp. onCreate titles the screen
 * with the lamp's number, fills one wheel with time-unit names from R.array.array_time, and fills
 * a second wheel with two-digit numbers starting on item 5. TimeUnitChangeListener watches the
 * unit wheel. The confirm and cancel listeners reach both wheels and the lamp index through the
 * static getters.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.NumericWheelItem;
import app.lamp.ui.StringWheelAdapter;
import app.lamp.ui.TimeCancelListener;
import app.lamp.ui.TimeConfirmListener;
import app.lamp.ui.TimeUnitChangeListener;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.normevo.ble.lamp.view.wheel.WheelView;

/**
 * RQ_LampMultiTime - 灯光时间设置
 *
 * 设置灯光的时间参数
 */
public class RQ_LampMultiTime extends Activity {

    // ==================== UI 组件 ====================

    private TextView infoText;
    private WheelView typeWheel;      // 类型选择器
    private WheelView timeWheel;      // 时间选择器
    private Button okButton;
    private Button cancelButton;

    // ==================== 数据 ====================

    private int lampIndex;

    // ==================== 静态访问方法 ====================

    public static WheelView getTimeWheel(RQ_LampMultiTime activity) {
        return activity.timeWheel;
    }

    public static WheelView getTypeWheel(RQ_LampMultiTime activity) {
        return activity.typeWheel;
    }

    public static int getLampIndex(RQ_LampMultiTime activity) {
        return activity.lampIndex;
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(View.inflate(this, R.layout.activity_lampmultitime, null));

        // 获取灯光索引
        Bundle extras = getIntent().getExtras();
        // A missing extra reads as index 0.
        lampIndex = extras.getInt("com.normevo.ble.lamp.EXTRA_DATA");

        // 初始化 UI 组件
        typeWheel = (WheelView) findViewById(R.id.wheel_lamptime_type);
        timeWheel = (WheelView) findViewById(R.id.wheel_lamptime_time);
        okButton = (Button) findViewById(R.id.btn_lamptime_ok);
        cancelButton = (Button) findViewById(R.id.btn_lamptime_cancel);
        infoText = (TextView) findViewById(R.id.tv_lamptime_info);

        // 设置标题
        String title = String.format(getResources().getString(R.string.tv_lamptime_info), lampIndex + 1);
        infoText.setText(title);

        // 初始化类型选择器
        String[] timeUnits = getResources().getStringArray(R.array.array_time);
        typeWheel.setAdapter(new StringWheelAdapter(timeUnits, (byte) 0));

        // 设置类型变化监听器
        TimeUnitChangeListener unitListener = new TimeUnitChangeListener(this);
        typeWheel.addChangingListener(unitListener);

        // 默认选择第一项
        typeWheel.setCurrentItem(0);

        // 初始化时间选择器
        timeWheel.setAdapter(new NumericWheelItem(59, "%02d"));
        timeWheel.setLabel("s    ");
        timeWheel.setCurrentItem(5);
        // The wheel is refreshed after its adapter, label and position are all set.
        timeWheel.refresh();

        // 注册按钮事件
        okButton.setOnClickListener(new TimeConfirmListener(this));
        cancelButton.setOnClickListener(new TimeCancelListener(this));
    }
}
