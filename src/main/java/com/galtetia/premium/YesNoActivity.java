/*
 * Shows a stack of swipeable cards built from a fixed list of Data entries inside
 * SwipeFlingAdapterView. The list al is shared by reference with MyAppAdapter. Each left or right
 * exit removes index 0 and notifies the adapter. When the container reports it is about to run
 * empty, the same five entries are appended again, so the stack refills. onScroll fades the swipe
 * indicators on the top card, and the right button and left(View) fling the top card from code.
 * The static myAppAdapter and viewHolder let removeBackground act on the last bound card without
 * an activity instance.
 */
package com.galtetia.premium;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.Data;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.tindercard.FlingCardListener;
import com.galtetia.premium.tindercard.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.List;

public class YesNoActivity extends AppCompatActivity implements FlingCardListener.ActionDownInterface {

    private SwipeFlingAdapterView flingContainer;
    private ArrayList<Data> al;
    /**
     * These statics are set in onCreate and in getView. removeBackground reads them, so onCreate
     * and at least one getView must run before it is called.
     */
    public static MyAppAdapter myAppAdapter;
    public static ViewHolder viewHolder;
    private int mImageThumbSize;

    /**
     * This hides the two static background layouts shared by every ViewHolder, then asks the
     * adapter to redraw the cards.
     */
    public static void removeBackground() {

        viewHolder.background_1.setVisibility(View.GONE);
        viewHolder.background_2.setVisibility(View.GONE);
        myAppAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageButton btnRight = (ImageButton) findViewById(R.id.right);

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                right();
            }
        });

        flingContainer = (SwipeFlingAdapterView) findViewById(R.id.frame);

        // The initial stack holds five entries, each an image path with a description line.
        al = new ArrayList<>();
        al.add(new Data("http://i.ytimg.com/vi/PnxsTxV8y3g/maxresdefault.jpg", "Alice (30), 天水圍, 會計"));
        al.add(new Data("http://www.dating.example/MemberImages/Profile/100000/100001/sample-1_s2.jpg", "Betty (28), 中環, 教育"));
        al.add(new Data("http://www.dating.example/MemberImages/Profile/100000/100002/sample-2_s2.jpg", "Carol (35), 觀塘, 美容"));
        al.add(new Data("http://www.dating.example/MemberImages/Profile/100000/100003/sample-3_s2.jpg", "Doris (36), 元朗, IT"));
        al.add(new Data("http://www.dating.example/MemberImages/Profile/100000/100004/sample-4_s2.jpg", "Emma (26), 鑽石山, 學生"));

        // The adapter keeps the same list object as al, so removals and additions to al show up
        // after notifyDataSetChanged without passing a new list.
        myAppAdapter = new MyAppAdapter(al, YesNoActivity.this);
        flingContainer.setAdapter(myAppAdapter);
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                // The head entry is removed without using dataObject, treating the card that just
                // left as list index 0.
                al.remove(0);
                myAppAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                al.remove(0);
                myAppAdapter.notifyDataSetChanged();

                Log.e("AAA", "right");
            }

            // The same five entries are appended again, in the same order, each time this fires.
            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // Ask for more data here
                Toast.makeText(YesNoActivity.this, "add data", Toast.LENGTH_SHORT).show();

                al.add(new Data("http://i.ytimg.com/vi/PnxsTxV8y3g/maxresdefault.jpg", "Alice (30), 天水圍, 會計"));
                al.add(new Data("http://www.dating.example/MemberImages/Profile/100000/100001/sample-1_s2.jpg", "Betty (28), 中環, 教育"));
                al.add(new Data("http://www.dating.example/MemberImages/Profile/100000/100002/sample-2_s2.jpg", "Carol (35), 觀塘, 美容"));
                al.add(new Data("http://www.dating.example/MemberImages/Profile/100000/100003/sample-3_s2.jpg", "Doris (36), 元朗, IT"));
                al.add(new Data("http://www.dating.example/MemberImages/Profile/100000/100004/sample-4_s2.jpg", "Emma (26), 鑽石山, 學生"));

                myAppAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                View view = flingContainer.getSelectedView();

                if (view != null) {

                    // A negative progress lights the right indicator by its magnitude, and a
                    // positive progress lights the left one. For example, -0.4 gives right 0.4 and
                    // left 0, while 0.6 gives right 0 and left 0.6.
                    view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                    view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                }
            }
        });

        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                flingContainer.getSelectedView();

                myAppAdapter.notifyDataSetChanged();

                Log.e("AAA", "item click");
            }
        });

    }

    public void right() {

        // Flings the current top card to the right through the container's top-card listener.
        flingContainer.getTopCardListener().selectRight();
    }

    /**
     * The View parameter gives this method the public void name(View) signature that Android
     * requires for an android:onClick handler. The parameter itself is not used.
     */
    public void left(View v) {

        flingContainer.getTopCardListener().selectLeft();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActionDownPerform() {
    }

    @Override
    public Resources getResources() {
        // This is the same font-scale reset used in the other activities.
        final Resources res = super.getResources();
        Configuration configuration = res.getConfiguration();
        if (configuration.fontScale != 1) { //1 - default font size
            configuration.fontScale = 1;
            DisplayMetrics metrics = res.getDisplayMetrics();
            res.updateConfiguration(configuration, metrics);
        }
        return res;
    }

    /**
     * background_1 and background_2 are static, so all holders share one pair. DataText and
     * cardImage belong to each card.
     */
    public static class ViewHolder {
        public static RelativeLayout background_1;
        public static RelativeLayout background_2;
        public TextView DataText;
        public ImageView cardImage;

    }

    /**
     * MyAppAdapter is an inner class rather than a static one so that getView can call the
     * activity's getLayoutInflater.
     */
    public class MyAppAdapter extends BaseAdapter {


        public List<Data> parkingList;
        public Context context;

        private MyAppAdapter(List<Data> apps, Context context) {
            this.parkingList = apps;
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count follows al directly, so it drops by one after each exit once notified.
            return parkingList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself, boxed as an Integer, not the Data entry at that
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;


            // A new row is inflated and its holder cached in the view tag. A recycled row reuses
            // the tag. Either way the static viewHolder ends up pointing at the holder bound most
            // recently.
            if (rowView == null) {


                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.yes_no_item, parent, false);
                // configure view holder
                viewHolder = new ViewHolder();


                viewHolder.DataText = (TextView) rowView.findViewById(R.id.bookText);
                viewHolder.cardImage = (ImageView) rowView.findViewById(R.id.cardImage);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // Concatenating with "" turns a null description into the text "null" instead of
            // failing.
            viewHolder.DataText.setText("" + parkingList.get(position).getDescription());
            // Picasso loads the URL built by AppGlobal.getPhotoUrl and shows empty_photo while
            // loading and on failure. fit() scales the image to the ImageView's measured size. The
            // tag groups these requests under the activity context.
            Picasso.with(context)
                    .load(AppGlobal.getPhotoUrl(parkingList.get(position).getImagePath()))
                    .placeholder(R.drawable.empty_photo)
                    .error(R.drawable.empty_photo)
                    .fit()
                    .tag(context)
                    .into(viewHolder.cardImage);
            return rowView;
        }
    }
}
