/*
 * Shows games as a scrolling cover gallery over a background image, with the selected game's name
 * as a title and a download button that opens that game's store link. onCreate picks the layout by
 * orientation, wires the views and starts the background image load. It then gets the games from
 * the cover flow table if that has rows, or else takes over the SDK's games-list callback and
 * caches the list once it arrives. Each game's icon load fills one slot of mImages, indexed like
 * mGames, and the gallery gets its adapter only when no slot is empty.
 */
package com.hf.appliftsdk.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.backend.model.promotions.Game;
import com.hf.appliftsdk.android.backend.model.settings.AppearanceSettings;
import com.hf.appliftsdk.android.backend.model.settings.ColorSettings;
import com.hf.appliftsdk.android.backend.model.settings.TextSettings;
import com.hf.appliftsdk.android.errors.InterstitialError;
import com.hf.appliftsdk.android.events.ProgressBarSwither;
import com.hf.appliftsdk.android.ui.adapters.CoverGalleryAdapter;
import com.hf.appliftsdk.android.ui.gallery.CoverFlowGallery;
import com.hf.appliftsdk.android.ui.loaders.AssetsLoadingListener;
import com.hf.appliftsdk.android.ui.loaders.GamesListLoadListener;
import com.hf.appliftsdk.android.ui.loaders.WebRedirector;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.ResIdUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

/**
 * AppLiftSDK Cover Flow Activity
 */
public class CoverFlowActivity extends InterstitialActivity implements AssetsLoadingListener, ProgressBarSwither,
        GamesListLoadListener {

    private static final String     TAG                    = CoverFlowActivity.class.getSimpleName();
    private Button                  mDownloadButton;
    private ArrayList<Game>         mGames;
    private AppLiftSDK.ALImageLoader mImageLoader          = AppLiftSDK.ALImageLoader.getInstance();
    private TextView                mGameTitle;
    private FrameLayout             mBackgroundLayout;
    private CoverFlowGallery        mCoverGallery;
    private CoverGalleryAdapter     mGalleryAdapter;
    /**
     * One bitmap slot per game, in the same order as mGames; a slot is null until that game's icon
     * load ends.
     */
    private ArrayList<Bitmap>       mImages;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // On a first launch savedInstanceState is null. A bundle is created so the CHILD_CREATED
        // flag always reaches InterstitialActivity.onCreate.
        if ( savedInstanceState == null ) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean( CHILD_CREATED, true );
        super.onCreate( savedInstanceState );
        // The layout name depends on the host's orientation at the moment the activity is created.
        setContentView( ResIdUtil.getResIdByName( this, AppLiftSDK.isHostPortraitNow() ? "activity_cover_gallery"
                : "activity_cover_gallery_land", "layout" ) );
        addCloseButton( AppLiftSDK.AppLiftInterstitialType.TYPE_COVER_FLOW );
        initInfoIndicators();
        Animation animation = AnimationUtils.loadAnimation( this, ResIdUtil.getResIdByName( this, "al_alpha_sine", "anim" ) );

        mGameTitle = ( TextView ) findViewById( ResIdUtil.getResIdByName( this, "game_title", "id" ) );
        mDownloadButton = ( Button ) findViewById( ResIdUtil.getResIdByName( this, "download_btn", "id" ) );
        mDownloadButton.setBackgroundColor( ColorSettings.getDownloadButColorGS() );
        mDownloadButton.setText( TextSettings.getDownloadButTextGS() );
        mDownloadButton.startAnimation( animation );
        mDownloadButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The button always opens the gallery's current selection; before the adapter is
                // set, openGameOnPosition returns early.
                int pos = mCoverGallery.getSelectedItemPosition();
                ALLog.d( TAG, "Selected position " + pos );
                openGameOnPosition( pos );
            }
        } );
        mBackgroundLayout = ( FrameLayout ) findViewById( ResIdUtil.getResIdByName( this, "progress_root", "id" ) );
        mCoverGallery = ( CoverFlowGallery ) findViewById( ResIdUtil.getResIdByName( this, "cover_gallery", "id" ) );
        // A negative spacing makes neighbouring covers overlap; with a density coefficient of 2
        // the spacing is -40 pixels.
        mCoverGallery.setSpacing( ( int ) ( -20 * AppLiftSDK.getDisplayDensityCoeff( this ) ) );
        mCoverGallery.setSelection( 4, true );
        mCoverGallery.setAnimationDuration( 1000 );
        mCoverGallery.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // A tap on a cover that is not the selected one does not open it; only a tap on
                // the already selected cover opens the store.
                if ( position == mCoverGallery.getSelectedItemPosition() ) {
                    openGameOnPosition( position );
                }
            }
        } );
        mCoverGallery.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
                ALLog.d( TAG, "Selected position " + position );
                // Every selection change, including one caused by scrolling, refreshes the title.
                updateGameTitle( position );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {
                updateGameTitle( -1 );
            }
        } );
        // The background load runs apart from the games; its listener uses index -1.
        loadAssets();
        loadGames();
    }

    private void loadGames() {
        initGamesDB();
        ArrayList<Game> games = mGamesDB.getGames( true, false );
        if ( games.isEmpty() ) {
            // With no cached cover flow list, this activity becomes the receiver of the next
            // games-list result, which onGamesListLoadFinished then shows and caches.
            AppLiftSDK.overrideGameListLoadListener( this );
        } else {
            // Cached games are used as they are and are not written back.
            finalizeGamesArray( games, false );
        }
    }

    private void openGameOnPosition( int pos ) {
        // Before the games and their covers are in, nothing is selected (-1) and a tap does nothing.
        if ( mGames == null || pos < 0 ) {
            return;
        }
        Game game = mGames.get( pos );
        gotoPlayStore( game.getLink(), game.getDirectLink() );
    }

    private void updateGameTitle( int pos ) {
        // Position -1 means no selection and clears the title.
        Game game = pos != -1 ? mGames.get( pos ) : null;
        
        if(pos != -1 && game != null){
           mGameTitle.setText(game.getName() );
        }else{
            mGameTitle.setText("");
        }
    }

    private void initAdapterWithData( ArrayList<Bitmap> data ) {
        mGalleryAdapter = new CoverGalleryAdapter( this, this );
        mGalleryAdapter.setImagesArray( data );
        // Reflection is turned on for every cover in the gallery.
        mGalleryAdapter.setReflectionEnabled( true );
        mCoverGallery.setAdapter( mGalleryAdapter );
    }

    private void initNulledImagesArray() {
        mImages = new ArrayList<Bitmap>();
        // Pre-filling with nulls lets icon loads finish in any order and still land in their own
        // game's slot, and lets isImagesArrayFilled tell when the last one has arrived.
        for ( int i = 0; i < mGames.size(); i++ ) {
            mImages.add( null );
        }
    }

    /**
     * True only when every slot holds a bitmap. onLoadingFailed fills its slot with a blank one.
     */
    private boolean isImagesArrayFilled() {
        return !mImages.contains( null );
    }

    private void loadImage( String url, int index ) {
        // Every load, background or icon, uses the same display options and reports through a
        // listener tied to its index.
        mImageLoader.loadImage( url, AppLiftSDK.DISPLAY_LIST_IMAGES_OPTIONS, new GalleryItemLoadingListener( index ) );
    }

    // Index -1 stands for the background image, other indexes for gallery items
    private class GalleryItemLoadingListener implements ImageLoadingListener {

        private int    itemIndex      = 0;
        private String messagePrefix = "";

        public GalleryItemLoadingListener( int itemIndex ) {
            this.itemIndex = itemIndex;
            // The prefix is used only in log messages.
            this.messagePrefix = itemIndex == -1 ? "Background" : "Gallery";
        }

        @Override
        public void onLoadingCancelled( String imageUri, View view ) {
            // A cancelled load is handled like a failure, so a cancelled icon also gets a blank
            // cover.
            onLoadingFailed( imageUri, view, null );
        }

        @SuppressLint("NewApi")
        @Override
        public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
            ALLog.d( TAG, messagePrefix + " image loading complete with index " + itemIndex );
            if ( itemIndex == -1 ) {
                // setBackground exists from API 16 (Jelly Bean) on; older versions fall back to
                // setBackgroundDrawable.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    mBackgroundLayout.setBackground( new BitmapDrawable( getResources(), loadedImage ) );
                } else{
                    mBackgroundLayout.setBackgroundDrawable( new BitmapDrawable( getResources(), loadedImage ) );
                }
                mBackgroundLayout.invalidate();
            } else {
                // Filling the last empty slot sets the adapter; with 3 games it is the third load
                // to finish, in whatever order they finish, that triggers it.
                mImages.set( itemIndex, loadedImage );
                if ( isImagesArrayFilled() ) {
                    initAdapterWithData( mImages );
                }
            }
        }

        @Override
        public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
            // A background failure is only logged, and the layout keeps its existing background.
            ALLog.d( TAG, messagePrefix + "image loading failed." );
            // A game whose icon fails gets a blank cover, so the gallery still gets its adapter.
            if ( itemIndex != -1 ) {
                onLoadingComplete( imageUri, view, Bitmap.createBitmap( 2, 2, Bitmap.Config.RGB_565 ) );
            }
        }

        @Override
        public void onLoadingStarted( String imageUri, View view ) {
            ALLog.d( TAG, messagePrefix + "image loading started" );
        }

    }

    /**
     * 
     * Assets Load Listener interface
     * 
     */

    private void loadAssets() {
        // No separate asset loading happens here, so this goes straight to the background image.
        onAssetsLoadFinished();
    }

    @Override
    public void onAssetsLoadFinished( boolean fromUi ) {
    }

    @Override
    public void onAssetsLoadFinished() {
        // The background URL follows the host's orientation at the time of the call.
        String imageUrl = AppLiftSDK.isHostPortraitNow() ? AppLiftSDK.getGLPortraitBackgndUrl() : AppLiftSDK
                .getGLLandBackgndUrl();
        loadImage( imageUrl, -1 );
    }

    @Override
    public void onAssetsLoadError( InterstitialError e ) {
        // Only the progress bar and the log are affected; the gallery keeps loading games.
        hideProgressBar();
        ALLog.d( TAG, "Assets urls error: " + e.getErrorMessage() );
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * 
     * Redirect user to play store
     * 
     */
    private void gotoPlayStore( String url, String directUrl ) {
        // An empty or null link does nothing; otherwise WebRedirector gets both links and the
        // background-redirect setting from AppearanceSettings.
        if ( !TextUtils.isEmpty( url ) ) {
            WebRedirector redirector = new WebRedirector( this );
            redirector.startWebRedirector( url, directUrl, AppearanceSettings.isBackgroundRedirectOn() );
        }
    }

    /**
     * 
     * Progress bar controller interface
     * 
     * @category ProgressBarSwither interface
     */

    @Override
    public void showProgressBar() {
        showLoading( true, false );
    }

    @Override
    public void hideProgressBar() {
        showLoading( false, false );
    }

    /**
     * Returns this activity as the host activity for the progress bar.
     */
    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * mustCache is true only for a list fresh from the games-list callback, so a list read from
     * the table is not stored again.
     */
    private void finalizeGamesArray( ArrayList<Game> games, boolean mustCache ) {
        mGames = games;
        initNulledImagesArray();
        for ( Game game : mGames ) {
            // indexOf gives each game the slot in mImages that its icon load will fill.
            loadImage( game.getIconUrl(), mGames.indexOf( game ) );
        }
        if ( mustCache ) {
            initGamesDB();
            // Caching replaces all earlier rows of the cover flow table with this list.
            mGamesDB.putGames( mGames, true, false );
        }
    }

    @Override
    public void onGamesListLoadFinished( ArrayList<Game> games, boolean isCoverFlow, boolean isSlotMachine ) {
        // Only the cover flow list is shown and cached here; the other formats' lists also arrive.
        if ( isCoverFlow ) {
            finalizeGamesArray( games, true );
        }
    }

    @Override
    public void onGamesListLoadError( InterstitialError e ) {
        Log.d( TAG, "** onGamesListLoadError: " + e.getErrorMessage() );
        handleError( e );
    }

    @Override
    protected void onDestroy() {
        // A games load still under way then goes to the tables instead of this closed screen.
        if ( mGames == null ) {
            AppLiftSDK.overrideGameListLoadListener( null );
        }
        super.onDestroy();
    }

}
