/*
 * Lets the user pick which media folders PhotoManager should manage. onCreateView slides the
 * screen in from the right and waits for that animation to end before calling initialize.
 * initialize pulls the folder map from PhotoManager, wraps each entry in a FolderItem, pre-selects
 * folders that are already managed and builds a blurred header image from the first folder's first
 * item. Tapping a row toggles the selected flag stored on its FolderItem, and the Next button
 * saves the names of all selected folders back to PhotoManager before closing. setFirstLaunch must
 * be called before the view is created, because it decides whether the close button shows and
 * whether screenshot folders are pre-selected.
 */
package com.torvelia.photato.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.photo.ImageUtil;
import com.torvelia.libs.ui.image.ThumbnailHelper;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FolderToTagFragment extends StackFragment
{
    /**
     * Maps each folder key to its items and is filled by PhotoManager; once it holds entries,
     * initialize returns at once, so folders load only once per instance.
     */
    HashMap<String, ArrayList<PhotoInfo>> folderList;
    ListView lst;
    FolderAdapter folderAdapter;
    /**
     * Pixel width of the display, used as the slide distance for both the open and the close
     * animation.
     */
    int screenWidth;

    /**
     * Data for one list row: the folder key, its items, counts by media type and the user's
     * selection, which survives view recycling because getView reads it back from here.
     */
    private class FolderItem
    {
        public FolderItem( String name, ArrayList<PhotoInfo> photos )
        {
            this.name = name;
            this.photos = photos;

            // Items that are neither images nor videos go into neither count, so photoCnt +
            // videoCnt can be less than photos.size().
            for( PhotoInfo p : photos )
            {
                if( p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE )
                    photoCnt++;
                else if( p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO )
                    videoCnt++;
            }
        }

        public int photoCnt = 0;
        public int videoCnt = 0;
        public boolean selected = false;
        public String name;
        public ArrayList<PhotoInfo> photos;
    }

    /**
     * Built from folderList in initialize, so the row order follows HashMap iteration and is not
     * sorted.
     */
    ArrayList<FolderItem> folderItems = new ArrayList<FolderItem>();
    View rootView;

    /**
     * Read when the view is built, to hide the close button, and in initialize, to pre-select
     * screenshot folders.
     */
    boolean isFirstLaunch = false;

    public void setFirstLaunch( boolean isFirstLaunch )
    {
        this.isFirstLaunch = isFirstLaunch;
    }

    @Override
    @Nullable
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Without a finished media scan there is nothing to list, so the fragment closes itself
        // and supplies no view.
        if( !PhotoManager.getInstance().isScanned() )
        {
            closeFragment( false, false );
            return null;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
        screenWidth = displaymetrics.widthPixels;

        rootView = inflater.inflate( R.layout.fragment_folder_to_tag, container, false );

        lst = ( ListView )rootView.findViewById( R.id.lst );
        folderAdapter = new FolderAdapter( getActivity() );
        lst.setAdapter( folderAdapter );

        // Collects only the folders whose selected flag is set; an empty selection is still passed
        // to updateManagedFolders.
        rootView.findViewById( R.id.btnNext ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                ArrayList<String> managedFolders = new ArrayList<String>();

                for( FolderItem item : folderItems )
                {
                    if( item.selected )
                        managedFolders.add( item.name );
                }

                PhotoManager.getInstance().updateManagedFolders( managedFolders );

                Activity activity = getActivity();
                // Only a MemoListActivity host is told to refresh its photo list; any other host
                // just sees the fragment close.
                if( activity instanceof MemoListActivity )
                {
                    ( ( MemoListActivity )activity ).notifyPhotoListUpdated();
                }

                closeFragment( true, true );
            }
        } );

        // On first launch the screen can be left only through Next.
        if( isFirstLaunch )
        {
            rootView.findViewById( R.id.btnClose ).setVisibility( View.GONE );
        }
        else
        {
            rootView.findViewById( R.id.btnClose ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    closeFragment( true, true );
                }
            } );
        }

        // show open animation when opens
        TranslateAnimation anim = new TranslateAnimation( screenWidth, 0, 0, 0 );
        // The slide starts one full screen width to the right, e.g. on a 1080 px wide display it
        // moves from x=1080 to x=0 over 200 ms.
        anim.setInterpolator( new DecelerateInterpolator() );
        anim.setDuration( 200 );
        // In this class initialize is called only from this listener, so the list stays empty
        // until the slide-in completes.
        anim.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart( Animation animation )
            {

            }

            @Override
            public void onAnimationEnd( Animation animation )
            {
                // Initialize after animation end
                initialize();
            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {

            }
        } );
        rootView.startAnimation( anim );

        return rootView;
    }

    public void initialize()
    {
        // Returns early when the fragment is detached or when folders were already loaded, so a
        // repeat call keeps the existing items and selections.
        Activity activity = getActivity();

        if( activity == null || ( folderList != null && folderList.size() > 0 ) )
            return;

        if( folderList == null )
            folderList = new HashMap<String, ArrayList<PhotoInfo>>();

        folderList.clear();
        // getFolderList fills the passed map in place rather than returning a new one.
        PhotoManager.getInstance().getFolderList( folderList );

        if( folderList == null )
            return;

        folderItems.clear();
        Iterator it = folderList.entrySet().iterator();
        while( it.hasNext() )
        {
            // The entry is a raw Map.Entry, so the value is cast back to the PhotoInfo list, and
            // the key's toString gives the folder name used for matching and saving.
            Map.Entry entry = ( Map.Entry )it.next();

            String key = entry.getKey().toString();

            folderItems.add( new FolderItem( key, ( ArrayList<PhotoInfo> )entry.getValue() ) );
        }

        ArrayList<String> managedFolders = new ArrayList<String>();
        PhotoManager.getInstance().getManagedFolders( managedFolders );

        // Selection starts from the saved managed-folder names. On first launch, a folder whose
        // representative name is "screenshots" in any letter case is also selected, so
        // "Screenshots" matches.
        for( FolderItem item : folderItems )
        {
            if( managedFolders.contains( item.name ) )
                item.selected = true;

            if( isFirstLaunch )
            {
                if( PhotoInfo.getRepresentativeFolderName( item.name ).toLowerCase().equals( "screenshots" ) )
                    item.selected = true;
            }
        }

        if( folderItems.size() > 0 )
        {
            // The header uses the first item of whichever folder comes first in map order, so each
            // folder list is expected to hold at least one item; the bitmap is blurred by
            // ImageUtil and shown with that item's orientation.
            PhotoInfo p = folderItems.get( 0 ).photos.get( 0 );
            Bitmap bm = ThumbnailHelper.getThumbnailFromFileNotCache( activity
                    .getApplicationContext(), p.getId(), p.getMediaType(), p.getPath(), 1 );
            if( bm != null )
            {
                RotateImageView img = ( RotateImageView )rootView.findViewById( R.id.img );
                bm = ImageUtil.renderScriptBlur( getActivity(), bm, 10 );
                img.setImageBitmap( bm, p.getOrientation() );
            }
        }

        if( folderAdapter != null )
            folderAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCloseAnimation()
    {
        // Mirror of the open slide: moves the root view from x=0 to one full screen width to the
        // right over 200 ms.
        TranslateAnimation anim = new TranslateAnimation( 0, screenWidth, 0, 0 );
        anim.setDuration( 200 );
        anim.setInterpolator( new DecelerateInterpolator() );
        rootView.startAnimation( anim );
    }

    /**
     * One listener is shared by all rows. The row's tag holds its FolderItem, so the flag is
     * flipped there and only that row's icon changes, with no adapter refresh.
     */
    View.OnClickListener onItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            FolderItem item = ( FolderItem )v.getTag();

            item.selected = !item.selected;

            ImageView icSelect = ( ImageView )v.findViewById( R.id.icSelect );
            if( item.selected )
                icSelect.setImageResource( R.drawable.select_folder_on );
            else
                icSelect.setImageResource( R.drawable.select_folder_off );
        }
    };

    /**
     * Passes no layout resource to ArrayAdapter and holds no items of its own; the count and the
     * rows both come from folderItems.
     */
    class FolderAdapter extends ArrayAdapter
    {
        public FolderAdapter( Context context )
        {
            super( context, 0 );
        }

        @Override
        public int getCount()
        {
            return folderItems.size();
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // A row is inflated only when there is no recycled view to reuse.
            if( convertView == null )
            {
                convertView = ( ( LayoutInflater )getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                        .inflate( R.layout.item_folder_to_tag, parent, false );
            }

            FolderItem item = folderItems.get( position );

            TextView t = ( TextView )convertView.findViewById( R.id.txtName );
            t.setText( PhotoInfo.getRepresentativeFolderName( item.name ) );

            t = ( TextView )convertView.findViewById( R.id.txtSub );
            // For example, 12 images and 3 videos show as "12 Photos, 3 Videos".
            t.setText( Integer.toString( item.photoCnt ) + " Photos, " + Integer.toString( item.videoCnt ) + " Videos" );

            RotateImageView img = ( RotateImageView )convertView.findViewById( R.id.img );
            // The row thumbnail always comes from the folder's first item.
            item.photos.get( 0 ).setThumbnailTo( img, null, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, true );

            ImageView icSelect = ( ImageView )convertView.findViewById( R.id.icSelect );
            if( item.selected )
                icSelect.setImageResource( R.drawable.select_folder_on );
            else
                icSelect.setImageResource( R.drawable.select_folder_off );

            // The tag and listener are set on every bind, so a recycled row toggles the item it
            // now shows.
            convertView.setTag( item );
            convertView.setOnClickListener( onItemClickListener );

            return convertView;
        }
    }
}
