/*
 * Backs a list of devices for an AdapterView, with the newest additions at the top, and draws each
 * one as an inflated device_list_item row. addDevice replaces a disconnected (fake) entry for the
 * same device and skips duplicates by Device.equals. getView gives fake entries a disconnected
 * look and lets the user delete them after a confirmation dialog. Every change to mDeviceList is
 * followed by notifyDataSetChanged so the bound list redraws.
 */
package com.ralrolio.dp11r.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolio.dp11r.R;
import com.ralrolio.dp11r.module.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	/**
	 * Row order for the list; index 0 is the top row, and positions from getView index straight
	 * into it.
	 */
	List<Device> mDeviceList = new ArrayList<Device>();

	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	public void clear() {
		mDeviceList.clear();
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever rows are added at the front or removed.
		return position;
	}

	public void addDevice(Device device) {
		//drop a fake (disconnected) entry for the same device.
		Device list_old = null;
		for(Device old : mDeviceList) {
			if (old.equals(device) && old.isFake()) {
				list_old = old;
				break;
			}
		}
		if(list_old != null) {
			mDeviceList.remove(list_old);
		}
		// Checked after the fake entry is dropped, so a device that replaced its fake copy is
		// re-added at the top, while one already listed as connected is not added twice.
		if (!mDeviceList.contains(device)) {
			mDeviceList.add(0,device);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		Log.d("test", "getitem "+mDeviceList.get(position).getId());
		final Device device = (Device)getItem(position);
		convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.device_list_item, null);
		TextView name = (TextView)convertView.findViewById(R.id.device_name);
		name.setText(device.getName());
		ImageView icon = (ImageView)convertView.findViewById(R.id.device_icon);
		ImageView default_icon = (ImageView)convertView.findViewById(R.id.default_icon);
		if(device.isFake()){
			convertView.setBackgroundResource(R.drawable.device_item_disconnect);
			icon.setImageResource(R.drawable.device_disconnect);
		}
		if(device.getIcon()!=null){
			default_icon.setVisibility(View.GONE);
			icon.setImageBitmap(device.getIcon());
			icon.setVisibility(View.VISIBLE);
		}
		// Fixes each row to the parent's width and 300 pixels high, overriding the layout's own
		// height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 300);
		convertView.setLayoutParams(params);
		
		View btn_delete = convertView.findViewById(R.id.btn_delete);
		// Only fake (disconnected) rows get a delete action.
		if(device.isFake()){
			btn_delete.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(R.string.delete_dialog_title);
					builder.setMessage(R.string.delete_dialog_context);
					builder.setNegativeButton(R.string.delete_dialog_cancel, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) {
					    }
					});
					builder.setPositiveButton(R.string.delete_dialog_confirm, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) {
					    	// Confirming clears the saved address for this device and drops the
					    	// row; cancelling does nothing beyond closing the dialog.
					    	Device.removeConnectedAddress(parent.getContext(), device);
					    	mDeviceList.remove(device);
					    	notifyDataSetChanged();
					    }
					});
					 
					AlertDialog dialog = builder.create();
					dialog.show();
				}});
		}
		return convertView;
	}
}
