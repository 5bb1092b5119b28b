/*
 * Shows a screen with two tabs, "function" and "about", inside a TabHost. onCreateView inflates
 * the layout, and onActivityCreated then builds the tabs from that view. When
 * AppState.isFunctionTabEnabled() is true, it also fills a ViewPager with twelve images and a
 * matching row of dot indicators; otherwise the tab strip is hidden and both image arrays stay
 * null. The listener objects are given this fragment and reach its images, title and dots through
 * the static methods at the end. MainActivity.reset() runs both after setup and on destroy.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.AboutBackClickListener;
import app.lamp.ui.AboutPageChangeListener;
import app.lamp.ui.AboutPageSelectListener;
import app.lamp.ui.AboutTabChangeListener;
import app.lamp.ui.AppState;
import app.lamp.ui.TabViewFactory;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * @class_name   RQ_About.java
 * @class_path   com.normevo.ble.lamp
 * @description  关于页
 */
public class RQ_About extends Fragment
{
	/**
	 * 水平滑动的图片资源集合
	 */
	private ImageView[] pageImages;
	
	/**
	 * 界面滑动指示图标集合
	 */
	private ImageView[] pageIndicators;
	
	/**
	 * 图片资源ID
	 */
	private int[] pageImageIds;
	
	/**
	 * function和about选项卡的容器
	 */
	TabHost tabHost;
	
	/**
	 * function和about标签控件
	 */
	TabWidget tabWidget;
	
	/**
	 * function页签指示图标样式
	 */
	RelativeLayout functionTabIndicator;
	
	/**
	 * about页签指示图标样式
	 */
	RelativeLayout aboutTabIndicator;
	
	/**
	 * function页签视图对象
	 */
	public RelativeLayout functionTab;
	
	/**
	 * about页签视图对象
	 */
	public LinearLayout aboutTab;
	
	/**
	 * 顶部标题栏
	 */
	private TextView titleText;
	
	/**
	 * 主界面返回按钮
	 */
	private ImageButton backButton;
	
	
	/**
	 * 水平滑动的图片容器
	 */
	private ViewPager infoPager;
	
	/**
	 * 当前图片索引
	 */
	public int currentPage = 0;
	
	/**
	 * 选项卡切换监听
	 */
	private TabHost.OnTabChangeListener tabChangeListener = new AboutTabChangeListener(this);
	
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.activity_about, container, false);

        return view;
    }
    
    
    
    /**
     * 界面创建后执行
    
    */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// getView() is usable here because onActivityCreated runs after onCreateView has returned
		// the view; the android.R ids are the ones TabHost.setup() looks for.
		tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);        
		tabWidget = (TabWidget) getView().findViewById(android.R.id.tabs);
		
		// Each indicator is its own inflation of item_tab_about. The layout's first child must be
		// a TextView, since it is cast to one to set the label.
		functionTabIndicator = (RelativeLayout) LayoutInflater.from(getActivity())
		        .inflate(R.layout.item_tab_about, tabWidget, false);
		((TextView) functionTabIndicator.getChildAt(0)).setText(R.string.tab_function);
		
		aboutTabIndicator = (RelativeLayout) LayoutInflater.from(getActivity())
		        .inflate(R.layout.item_tab_about, tabWidget, false);
		((TextView) aboutTabIndicator.getChildAt(0)).setText(R.string.tab_aboutus);

		// setup() must run before addTab when the TabHost is not inside a TabActivity, or adding
		// tabs fails.
		tabHost.setup();
		
		titleText = (TextView) getView().findViewById(R.id.tvTop);
		titleText.setText(R.string.title_about);
		
		functionTab = (RelativeLayout)getView().findViewById(R.id.rltab_function);
		aboutTab = (LinearLayout)getView().findViewById(R.id.lltab_about);
		
		backButton = (ImageButton) getView().findViewById(R.id.ibtn_Index); 
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new AboutBackClickListener(this));
		
		
		// 为tabHost添加选项卡并指定元素ID
		tabHost.setCurrentTabByTag("about");
		// The listener is set before the tabs are added, so any tab change caused by the calls
		// below is delivered to it.
		tabHost.setOnTabChangedListener(tabChangeListener);
		TabHost.TabSpec functionSpec = tabHost.newTabSpec("function");
		functionSpec.setIndicator(functionTabIndicator);
		// Each tab gets its own TabViewFactory built from the activity's base context.
		functionSpec.setContent(new TabViewFactory(getActivity().getBaseContext()));
		tabHost.addTab(functionSpec);
		
		TabHost.TabSpec aboutSpec = tabHost
		        .newTabSpec("about");
		aboutSpec.setIndicator(aboutTabIndicator);
		aboutSpec.setContent(new TabViewFactory(
		        getActivity().getBaseContext()
		        ));
		tabHost.addTab(aboutSpec);
		// Both tabs exist at this point, so this call makes "about" the tab that is shown.
		tabHost.setCurrentTabByTag("about");

		if(AppState.isFunctionTabEnabled()){
			tabWidget.setVisibility(View.VISIBLE);
			ViewGroup group = (ViewGroup) getView().findViewById(R.id.viewGroup);
			infoPager = (ViewPager) getView().findViewById(R.id.InfoPages);
			
			// Both arrays below are sized from this list, so adding an id here adds both a page
			// image and a dot.
			pageImageIds = new int[]
		            {
		                R.drawable.img_in_pindex, R.drawable.img_in_pedit, 
		                R.drawable.img_in_sindextwo, R.drawable.img_in_sindex,
		                R.drawable.img_in_sedit, R.drawable.img_in_search,
		                R.drawable.img_in_test, R.drawable.img_in_warm, 
		                R.drawable.img_in_ssingle, R.drawable.img_in_stime,
		                R.drawable.img_in_smulti, R.drawable.img_in_aq
		            };
			
			pageIndicators = new ImageView[pageImageIds.length];
	        
	        for (int i=0; i<pageIndicators.length; i++)
	        {
	            ImageView imageView = new ImageView(getActivity());
	            imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
	            imageView.setPadding(20, 0, 20, 0);
	            
	            pageIndicators[i] = imageView;
	            // Only dot 0 starts focused.
	            if (i == 0)
	            {
	                pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
	            } 
	            else 
	            {
	                pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
	            }
	            
	            group.addView(imageView);
	        }
	        
	        pageImages = new ImageView[pageImageIds.length];
	        for (int i=0; i<pageImages.length; i++)
	        {
	            ImageView imageView = new ImageView(getActivity());
	            pageImages[i] = imageView;
	            
	            // The drawable is set as the background, so it stretches to the page size.
	            imageView.setBackgroundResource(pageImageIds[i]);
	        }
			
	        // The object passed as the pager adapter is given this fragment.
	        infoPager.setAdapter(new AboutPageChangeListener(this));
	        infoPager.setOnPageChangeListener(new AboutPageSelectListener(this));
	        
	        /* 假装我能左右滑动 */
	        int start = 100 * pageImages.length;
	        // Starting far from item 0 leaves room to swipe left. With 12 images the start is
	        // 1200, which is 0 modulo 12.
	        infoPager.setCurrentItem(start);
		}
		else{
			tabWidget.setVisibility(View.GONE);
		}
		// Runs in both branches, whether or not the function tab is shown.
		MainActivity.reset();
	}
	
	

	@Override
	public final void onDestroy(){
		super.onDestroy();
		MainActivity.reset();
	}
	
	/**
	 * 设置当前页面指示器
	 * @param page  索引
	 */
	public static void setPageIndicator(RQ_About that, int page)
	{
		// Only an index from 0 to length-1 focuses a dot. With 12 dots, page 3 focuses dot 3, but
		// a raw pager position such as 1203 leaves every dot unfocused, so callers must reduce it
		// first.
		for (int i=0; i<that.pageIndicators.length; i++)
		{
		    if (i == page)
		    {
		        that.pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
		    } 
		    else 
		    {
		        that.pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
		    }
		}
	}

	public static ImageView[] getPageImages(RQ_About about) {
		// Null when the function tab was disabled during setup.
		return about.pageImages;
	}

	public static TextView getTitleText(RQ_About about) {
		return about.titleText;
	}
}
