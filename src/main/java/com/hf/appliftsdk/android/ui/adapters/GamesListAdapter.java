/*
 * Supplies one row view per Game to a list inside GameListFragment, looking up the row layout and
 * its view ids by name at runtime through ResIdUtil. setGames swaps in the backing list and
 * triggers a redraw. getView then builds or reuses a row, keeping its child views in a ViewHolder
 * stored as the view tag. It fills the row with the game's icon and name, plus a free label and a
 * download button styled from ColorSettings and TextSettings.
 */
package com.hf.appliftsdk.android.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.ColorSettings;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.ui.fragments.GameListFragment;
import com.hf.appliftsdk.android.utils.ResIdUtil;

import java.util.ArrayList;

public class GamesListAdapter extends ArrayAdapter<Game>{

	/**
	 * Shared loader that fetches each row's icon from its URL into the row's ImageView.
	 */
	private AppLiftSDK.ALImageLoader mImageLoader;
	private GameListFragment mFragment;
	/**
	 * Starts empty so getCount returns 0 before setGames is called.
	 */
	private ArrayList<Game> mGamesArray = new ArrayList<Game>();
	
	public GamesListAdapter(GameListFragment fragment){
		super(fragment.getActivity(), ResIdUtil.getResIdByName(fragment.getActivity(),
				"al_row_game", "layout"));
		mFragment = fragment;
		mImageLoader = AppLiftSDK.ALImageLoader.getInstance();
	}
	
	/**
	 * The passed list is kept by reference, so later changes made through that same list show up
	 * at the next redraw.
	 */
	public void setGames(ArrayList<Game> games){
		mGamesArray = games;
		notifyDataSetChanged();
	}
	
	/**
	 * Holds a row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private class ViewHolder{
		ImageView iconIv;
		TextView titleTv;
		TextView freeTv;
		DownloadTextView downloadTv;
    }
	
	private void attachViewHolder(View v){
		ViewHolder holder = new ViewHolder();
    	holder.iconIv = (ImageView)v.findViewById(ResIdUtil.getResIdByName
    			(mFragment.getActivity(), "row_game_image", "id"));
    	holder.titleTv = (TextView)v.findViewById(ResIdUtil.getResIdByName
    			(mFragment.getActivity(), "row_game_name", "id"));
    	holder.freeTv = (TextView)v.findViewById(ResIdUtil.getResIdByName
    			(mFragment.getActivity(), "row_game_price", "id"));
    	holder.downloadTv = (DownloadTextView)v.findViewById(ResIdUtil.getResIdByName
    			(mFragment.getActivity(), "row_game_download", "id"));
    	v.setTag(holder);
	}
	
	/**
	 * Inflating with no parent means the root's XML layout params are not applied. Each new row
	 * gets its holder tag at once, which getView relies on.
	 */
	private View inflateNew(){
    	LayoutInflater inflater = (LayoutInflater) getContext()
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View newView = inflater.inflate(ResIdUtil.getResIdByName(mFragment.getActivity(),
				"al_row_game", "layout"), null);
    	attachViewHolder(newView);
    	return newView;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		Game game = mGamesArray.get(position);
		View v;
		ViewHolder holder;
		
		if(convertView == null){
			v = inflateNew();
		}else{
			holder = (ViewHolder)convertView.getTag();
			v = convertView;
		}
		
		// Both branches leave the holder in the view's tag, because reused views were also built
		// by inflateNew.
		holder = (ViewHolder)v.getTag();
		
		String iconUrl = game.getIconUrl();
		
		mImageLoader.displayImage(iconUrl, holder.iconIv, AppLiftSDK.DISPLAY_LIST_IMAGES_OPTIONS);
		holder.titleTv.setText(game.getName());
		
		holder.freeTv.setTextColor(ColorSettings.getFreeTextColorGL());
		holder.freeTv.setText(TextSettings.getFreeTextGL());
		
		// The cast assumes the price view's background in the row layout is a GradientDrawable;
		// its fill color is reset on every bind.
		GradientDrawable bgShape = (GradientDrawable)holder.freeTv.getBackground();
		bgShape.setColor(ColorSettings.getFreeTextBckgndColorGL());
		    	
		holder.downloadTv.setBackgroundColor(ColorSettings.getDownloadButColorGL());
		holder.downloadTv.setText(TextSettings.getDownloadButTextGL());
		
		return v;
	}
	
	@Override
    public Game getItem(int position){
    	// Positions outside 0..size-1 return null instead of throwing.
    	if(position < mGamesArray.size() && position >= 0){
    		return mGamesArray.get(position);
    	}else{
    		return null;
    	}
    	
    }
    
    @Override
    public int getCount(){
    	return mGamesArray.size();
    }
	
	/**
	 * Download label that can carry a sponsored game; setGame and getGame only store and return
	 * it.
	 */
	public static class DownloadTextView extends TextView {
		private Game.SponsoredGame game;
		public DownloadTextView(Context context) {
			this(context, null);
		}
		public DownloadTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		/**
		 * A false value always passes through, so releasing a press still clears the label's
		 * pressed state.
		 */
		@Override
		public void setPressed(boolean pressed) {
			// if the parent is pressed, do not set to pressed
			if (pressed && ((View) getParent()).isPressed()) {
				return;
			}
			super.setPressed(pressed);
		}
		public void setGame(Game.SponsoredGame game) {
			this.game = game;
		}
		public Game.SponsoredGame getGame() {
			return game;
		}
	}
}
