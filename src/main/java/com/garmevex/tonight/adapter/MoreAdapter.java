/*
 * Lists the entries of the More screen, each an icon and text from a MoreItem, and adds one footer
 * row that shows the app version. The footer's position is the item count taken at construction,
 * and getCount adds one row for it. Taps on the footer are counted in a field kept across binds.
 * Each fifth tap flips the build flag in LogPrefs, changes the version label, refreshes the list
 * and shows a dialog.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.MoreItem;
import com.garmevex.tonight.prefs.LogPrefs;

import java.util.List;

public class MoreAdapter extends BaseAdapter {

	/**
	 * Index of the footer, equal to the item count at construction; for example, 4 items give rows
	 * 0 to 3 and put the footer at 4.
	 */
	private int footPosition = 0;
	/**
	 * Footer tap counter kept across getView calls; it returns to 0 only when it reaches 5 and the
	 * flag flips.
	 */
	private int count = 0;
	
	private LayoutInflater mInflater;
	private LogPrefs logPrefs;

	private List<MoreItem> mItems;
	private Context mContext;
	
   public MoreAdapter(Context context, List<MoreItem> items) 
   {
       super();
       this.mContext = context;
       this.mItems = items;
       mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       logPrefs = LogPrefs.get(context);
       if (mItems!=null) {
           footPosition = mItems.size();
       }
   }

   @Override
   public int getCount()
   {
       // Items plus the footer; a null list gives no rows at all, footer included.
       return mItems != null ? mItems.size()+1 : 0;
   }

   @Override
   public Object getItem(int position) 
   {
       // No item backs the footer row, so asking for footPosition makes List.get throw
       // IndexOutOfBoundsException.
       return mItems.get(position);
   }

   @Override
   public long getItemId(int position) 
   {
       return position;
   }

   
   private ViewHolder holder;
   private FooterViewHolder footerHolder;
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {     
       if(position == footPosition){
           if(convertView != null && convertView.getTag() instanceof FooterViewHolder){
               footerHolder = (FooterViewHolder) convertView.getTag();
           }else{
        	   footerHolder = new FooterViewHolder();
               convertView = mInflater.inflate(R.layout.more_footer_item, null);
               footerHolder.version = (TextView) convertView.findViewById(R.id.version);
               footerHolder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.more_foot_layout);
               convertView.setTag(footerHolder);
           }
           // The label prefix follows the saved build flag, so a rebind shows the mode that was
           // last saved.
           if(logPrefs.getBuildFlag()){
            	footerHolder.version.setText("Version"+ GarmeVexApp.getInstance().version);   
           } else {
        	   footerHolder.version.setText("版本号"+ GarmeVexApp.getInstance().version);  
           }
           // five taps on the footer toggle the build mode
           footerHolder.rootLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					count++;
					// Example: starting in normal mode, taps 1 to 4 only raise count; tap 5 sets
					// the flag, resets count and shows the build-mode dialog.
					if(count>=5 && logPrefs.getBuildFlag()==false){
						logPrefs.setBuildFlag(true);
						count=0;
						footerHolder.version.setText("Version"+GarmeVexApp.getInstance().version);
						MoreAdapter.this.notifyDataSetChanged();
						createDialog(R.string.enter_to_build_model);
					}else if (count>=5 && logPrefs.getBuildFlag()==true){
						logPrefs.setBuildFlag(false);
						count=0;
						footerHolder.version.setText("版本号"+ GarmeVexApp.getInstance().version);
						MoreAdapter.this.notifyDataSetChanged();
						createDialog(R.string.enter_to_normal_model);
					}
					// Saves on every tap, including taps that change nothing.
					logPrefs.save();
				}
           	
           });
       }else{
           if(convertView != null && convertView.getTag() instanceof ViewHolder){
               holder = (ViewHolder) convertView.getTag();
           }else{
               holder = new ViewHolder();
               convertView = mInflater.inflate(R.layout.more_list_item, null);
               holder.moreIcon = (ImageView) convertView.findViewById(R.id.moreIcon);
               holder.moreText = (TextView) convertView.findViewById(R.id.moreText);
               convertView.setTag(holder);
           }
           // Normal rows take their icon and text from the item at the same position.
           holder.moreIcon.setBackgroundResource(mItems.get(position).drawableid);
           holder.moreText.setText(mItems.get(position).desc);
       }      
       return convertView; 
   }
   
   class ViewHolder {
       public ImageView moreIcon;
       public TextView moreText;
   }

   class FooterViewHolder {
       public TextView version;
       public RelativeLayout rootLayout;
   }
   
   /**
    * Shows a dialog titled with the app name and the message strId, whose only button dismisses
    * it.
    */
   private void createDialog(int strId){
		LightDialog lightDialog = LightDialog.create(mContext, R.string.app_name, strId);
		lightDialog.setNegativeButton(R.string.knowBtn, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		lightDialog.show();
	}
}
