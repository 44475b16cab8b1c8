/*
 * Shows a full-screen tag entry screen built around a nested TagWriterFragment. onCreateView loads
 * the user's tags from PhotoManager into a suggestion list. Each edit in the writer reorders that
 * list so matching tags come first, and tapping a suggestion turns it into a bubble in the writer.
 * OK reports the writer's current tags to the listener, Cancel and Back report onCanceled, and
 * each then closes the fragment. A static flag allows one open instance at a time, a global layout
 * listener keeps the command bar above the soft keyboard, and defaultTags is read again on every
 * resume.
 */
package com.torvelia.photato.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.view.segment.TagWriterFragment;

import java.util.ArrayList;

public class InputTagFragment extends StackFragment
{
    /**
     * OK calls onInputFinished with the writer's tags, while Cancel and Back call onCanceled.
     */
    public interface OnInputFinishEventListener
    {
        void onInputFinished( InputTagFragment fragment, ArrayList<String> tags );
        void onCanceled();
    }

    ListView lst;
    /**
     * Suggestion rows, filled once in onCreateView and then reordered in place by reorderTagList.
     */
    ArrayList<TagInfo> tagsList = new ArrayList<TagInfo>();
    TagWriterFragment tagWriterFragment;
    OnInputFinishEventListener onInputFinishEventListener;
    View rootView;
    /**
     * Kept so that onDestroyView can remove the same listener instance it added.
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Tags added as bubbles after each resume; null or empty adds nothing.
     */
    ArrayList<String> defaultTags;
    int screenHeight;

    /**
     * Shared by all instances, so at most one is open. It is set in onCreateView and cleared in
     * onDestroyView of the instance that set it.
     */
    static boolean inputOpened = false;

    public void setOnInputFinishEventListener( OnInputFinishEventListener onInputFinishEventListener )
    {
        this.onInputFinishEventListener = onInputFinishEventListener;
    }

    public void setDefaultTags( ArrayList<String> defaultTags )
    {
        this.defaultTags = defaultTags;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        if( !PhotoManager.getInstance().isScanned() )
        {
            closeFragment( false, false );
            return null;
        }

        // A second instance closes itself before touching the flag, so the flag stays owned by the
        // instance that is already open.
        if( inputOpened )
        {
            closeFragment( false, false );
            return null;
        }
        inputOpened = true;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
        screenHeight = displaymetrics.heightPixels;

        rootView = inflater.inflate( R.layout.fragment_input_tag, container, false );

        lst = ( ListView )rootView.findViewById( R.id.lst );
        tagListAdapter = new TagListAdapter();
        lst.setAdapter( tagListAdapter );
        PhotoManager.getInstance().getUserTagsForTagRecommend( tagsList );

        View btnPlus = rootView.findViewById( R.id.btnPlus );
        // Measures the plus button with an unspecified size before layout, so that its measured
        // width is available to pass to setWriterFrameMargin.
        btnPlus.measure( 0, 0 );

        tagWriterFragment =
                ( TagWriterFragment )findFragmentById( R.id.tagWriterFragmentForInputTag );
        tagWriterFragment.setEditHintText( getString( R.string.tag_to_add ) );
        // 255 * 0.95 = 242.25, which is truncated to an alpha of 242.
        tagWriterFragment.setTagCloudBgAlpha( ( int )( 255 * 0.95f ) );
        tagWriterFragment.setWriterFrameMargin( 0, btnPlus.getMeasuredWidth() );
        // Each text change in the writer re-sorts the suggestions against the text being typed;
        // tag adds and removes trigger nothing here.
        tagWriterFragment.setOnTagUpdatedListener( new TagWriterFragment.OnTagUpdatedListener()
        {
            @Override
            public void onTagUpdated( ArrayList<String> tags, String editingText )
            {
                reorderTagList( editingText );
            }

            @Override
            public void onTagAdd( String tag )
            {

            }

            @Override
            public void onTagRemove( String tag )
            {

            }
        } );

        rootView.findViewById( R.id.btnPlus ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                tagWriterFragment.makeTagBubble();
            }
        } );

        rootView.findViewById( R.id.btnOK ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Without a listener the screen still closes; the tags are just not reported.
                if( onInputFinishEventListener != null )
                    onInputFinishEventListener
                            .onInputFinished( InputTagFragment.this, tagWriterFragment.getCurrentTags( true ) );

                S3Util.HideKeyboard( getActivity() );
                closeFragment( true, true );
            }
        } );

        rootView.findViewById( R.id.btnCancel ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( onInputFinishEventListener != null )
                    onInputFinishEventListener.onCanceled();

                S3Util.HideKeyboard( getActivity() );
                closeFragment( true, true );
            }
        } );

        tagWriterFragment.showKeyboard();

        // Keyboard visible event
        rootView.getViewTreeObserver().addOnGlobalLayoutListener( keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();

                // r will be populated with the coordinates of your view that area still visible.
                rootView.getWindowVisibleDisplayFrame( r );

                // The keyboard's height is the root height minus the visible frame height. For
                // example, a root of 1800 px with a visible frame from 75 to 1000 gives a bottom
                // margin of 875 px, which lifts commandFrame above the keyboard.
                View commandFrame = rootView.findViewById( R.id.commandFrame );

                // move commandFrame
                S3Util.setViewMarginBottom( commandFrame,
                        rootView.getHeight() - ( r.bottom - r.top ), true );
            }
        } );

        // Paired with the fadeOut in onCloseAnimation.
        S3Util.fadeIn( rootView );

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume while defaultTags is non-empty, adding the bubbles 500 ms later. An
        // instance that closed itself in onCreateView has no view for them.
        if( rootView != null && defaultTags != null && defaultTags.size() > 0 )
        {
            rootView.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // defaultTags is read when the runnable fires, 500 ms later, not when it is
                    // posted.
                    tagWriterFragment.makeTagBubble( null, defaultTags );
                }
            }, 500 );
        }
    }

    @Override
    protected void onCloseAnimation()
    {
        // The base close animation is started first, and then the root view fades out.
        super.onCloseAnimation();
        S3Util.fadeOut( rootView );
    }

    @Override
    protected boolean onBackPressed()
    {
        // Closes the fragment and then reports onCanceled, the reverse of the Cancel button's
        // order.
        closeFragment( true, true );

        if( onInputFinishEventListener != null )
            onInputFinishEventListener.onCanceled();

        return true;
    }

    /**
     * Tapping a suggestion adds its plain name as a bubble; the row's tag carries its TagInfo.
     */
    View.OnClickListener onTagItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            TagInfo tagInfo = ( TagInfo )v.getTag();
            tagWriterFragment.makeTagBubble( tagInfo.getPureName() );
        }
    };

    /**
     * Moves tags whose name contains editingTag to the front, keeping the relative order of both
     * groups. The match is case-sensitive. Matched tags get a new highlight span, the others lose
     * theirs.
     */
    void reorderTagList( String editingTag )
    {
        ArrayList<TagInfo> filtered = new ArrayList<TagInfo>();
        ArrayList<String> searchTerms = new ArrayList<String>();
        searchTerms.add( editingTag );

        // An empty editingTag is contained in every name, so every tag matches, keeps its place
        // and gets a span.
        for( TagInfo t : tagsList )
        {
            if( t.getPureName().contains( editingTag ) )
            {
                filtered.add( t );
                t.spannableName =
                        S3Util.makeSpannableString( t.getPureName(), searchTerms, Color.RED, Color.WHITE );
            }
            else
                t.spannableName = null;
        }

        // Moves each match into the next front slot in turn. For example, with [apple, banana,
        // grape] and "ap", both apple and grape match; after the first move the list is [apple,
        // banana, grape], and after the second it is [apple, grape, banana].
        int index = 0;
        for( TagInfo ft : filtered )
        {
            tagsList.remove( ft );
            tagsList.add( index++, ft );
        }

        // Scrolls to the top only for non-empty text, when the matches now lead the list.
        if( !editingTag.equals( "" ) )
        {
            lst.smoothScrollToPosition( 0 );
        }

        tagListAdapter.notifyDataSetChanged();
    }

    class TagListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return tagsList.size();
        }

        /**
         * Rows don't use getItem or getItemId; getView reads tagsList directly, and the click
         * handler takes the TagInfo from the row tag.
         */
        @Override
        public Object getItem( int position )
        {
            return null;
        }

        @Override
        public long getItemId( int position )
        {
            return 0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            if( convertView == null )
            {
                convertView = ( ( LayoutInflater )getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                        .inflate( R.layout.item_edit_tag, parent, false );
            }

            TagInfo tagInfo = tagsList.get( position );

            TextView t = ( TextView )convertView.findViewById( R.id.txt );

            // The highlight span set by reorderTagList takes priority; a null span means the plain
            // name is shown.
            if( tagInfo.spannableName != null )
                t.setText( tagInfo.spannableName );
            else
                t.setText( tagInfo.getPureName() );

            convertView.setTag( tagInfo );
            convertView.setOnClickListener( onTagItemClickListener );

            return convertView;
        }
    }

    TagListAdapter tagListAdapter;

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the single-instance flag so the screen can be opened again, unless this instance
        // closed itself without a view while another is open.
        if( rootView != null )
        {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener( keyboardLayoutListener );
            inputOpened = false;
        }
    }
}
