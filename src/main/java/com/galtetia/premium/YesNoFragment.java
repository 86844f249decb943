package com.galtetia.premium;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.content.YesNoRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.tindercard.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Yes/No game (tab 0): a deck of member cards from YesNoRequest's list. A swipe or button to
 * the right answers yes, to the left no, through YesNoHelper's batch queue; YesNoHelper checks the
 * daily right, shows the no-right dialog and the popups of the batch reply (greeting, chat
 * recommend on a match). The deck is refilled from the server when it runs low.
 */
public class YesNoFragment extends BaseFragment implements YesNoRequest.Delegate, YesNoHelper.YesNoHelperDelegate {
    private View view;
    private SwipeFlingAdapterView flingContainer;
    private CardAdapter mCardAdapter;
    private TextView tvEmpty;
    private View progressLayout;

    private YesNoRequest mYesNoRequest;

    private ArrayList<Member> members = new ArrayList<>();
    /**
     * Cards answered in this fragment, by pkey, so a click YesNoHelper declines can be put back on
     * top of the deck.
     */
    private Map<String, Member> mAnsweredMembers = new HashMap<>();
    private boolean mIsRequesting = false;
    /**
     * Cleared when a list reply brings no new card or fails, so the deck does not ask again on
     * every layout; set again when a card is answered (the server may have taken answers since)
     * and when the tab is displayed or re-tapped.
     */
    private boolean mCanLoadMore = true;

    public static YesNoFragment newInstance(int index) {
        YesNoFragment fragment = new YesNoFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        YesNoHelper.getSharedHelper(getContext()).removeDelegate(this);
        view = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_yes_no, container, false);
        YesNoHelper.getSharedHelper(getContext()).addDelegate(this);

        mYesNoRequest = new YesNoRequest(getContext());
        mYesNoRequest.mDelegate = this;

        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        progressLayout = view.findViewById(R.id.progress_layout);
        flingContainer = (SwipeFlingAdapterView) view.findViewById(R.id.frame);

        mCardAdapter = new CardAdapter(getContext());
        flingContainer.setAdapter(mCardAdapter);
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                // The library asks for the top card to go before it reports the exit side.
                if (members.size() > 0) {
                    members.remove(0);
                }
                mCanLoadMore = true;
                mCardAdapter.notifyDataSetChanged();
                updateEmptyState();
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                answer((Member) dataObject, false);
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                answer((Member) dataObject, true);
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                requestMembers();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                View card = flingContainer.getSelectedView();

                // As in YesNoActivity: toward the right (yes) shows the left indicator, toward the
                // left (no) the right one.
                if (card != null) {
                    card.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                    card.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                }
            }
        });

        BtnListener btnListener = new BtnListener();
        ((Button) view.findViewById(R.id.btnNo)).setOnClickListener(btnListener);
        ((Button) view.findViewById(R.id.btnYes)).setOnClickListener(btnListener);

        requestMembers();
        updateEmptyState();

        return view;
    }

    private class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The library's top-card listener throws when there is no card.
            if (members.isEmpty() || flingContainer.getSelectedView() == null) {
                return;
            }

            if (v.getId() == R.id.btnYes) {
                flingContainer.getTopCardListener().selectRight();
            } else if (v.getId() == R.id.btnNo) {
                flingContainer.getTopCardListener().selectLeft();
            }
        }
    }

    private void answer(Member member, boolean isYes) {
        if (member == null || getContext() == null) {
            return;
        }
        mAnsweredMembers.put(member.mPkey, member);
        YesNoHelper.getSharedHelper(getContext()).addYesNo(member, isYes, true);
    }

    private void requestMembers() {
        if (mIsRequesting || !mCanLoadMore || mYesNoRequest == null) {
            return;
        }
        mIsRequesting = true;
        updateEmptyState();
        mYesNoRequest.getYesNoList();
    }

    private void updateEmptyState() {
        if (view == null) {
            return;
        }
        progressLayout.setVisibility(members.isEmpty() && mIsRequesting ? View.VISIBLE : View.GONE);
        tvEmpty.setVisibility(members.isEmpty() && !mIsRequesting ? View.VISIBLE : View.GONE);
    }

    @Override
    public void goToTop() {
        if (view == null) {
            return;
        }

        // A fresh deck from the server, after the answers still waiting have been sent, so
        // members who answered yes to the user in the meantime come first.
        YesNoHelper.getSharedHelper(getContext()).sendYesNoListImmediately();
        members.clear();
        mCardAdapter.notifyDataSetChanged();
        mCanLoadMore = true;
        requestMembers();
    }

    @Override
    public void willBeDisplayed() {
        super.willBeDisplayed();

        if (view == null) {
            return;
        }

        YesNoHelper.getSharedHelper(getContext()).setCurrentActivity(getActivity());
        YesNoHelper.getSharedHelper(getContext()).checkYesNoRight();

        mCanLoadMore = true;
        if (members.isEmpty()) {
            requestMembers();
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();

        // Answers waiting for their batch are sent when the game is left.
        if (getContext() != null) {
            YesNoHelper.getSharedHelper(getContext()).sendYesNoListImmediately();
        }
    }

    // YesNoRequest.Delegate
    @Override
    public void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> memberList) {
        mIsRequesting = false;

        // Cards already in the deck and answers not yet sent are left out.
        ArrayList<String> skipPkeys = YesNoHelper.getSharedHelper(getContext()).getAddedMemberPkeys();
        for (Member member : members) {
            skipPkeys.add(member.mPkey);
        }

        int added = 0;
        for (Member member : memberList) {
            if (!skipPkeys.contains(member.mPkey)) {
                members.add(member);
                skipPkeys.add(member.mPkey);
                added++;
            }
        }
        if (added == 0) {
            mCanLoadMore = false;
        }

        // The daily count is read again with each refill: answers sent in batches since the last
        // check count against the limit.
        YesNoHelper.getSharedHelper(getContext()).checkYesNoRight();

        if (view != null) {
            mCardAdapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    @Override
    public void didYesNoRequest_Error(YesNoRequest request, int requestType, String message, int commandCode, int popupType, ETConnection.ConnectionErrorType errorType, int responseCode) {
        mIsRequesting = false;
        mCanLoadMore = false;
        updateEmptyState();

        if (getContext() == null || GeneralHelper.isForceReLogin(getContext(), errorType)) {
            return;
        }
        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, request, requestType, responseCode), null);
    }

    // Answers go through YesNoHelper's own request, so this fragment's request never sends them.
    @Override
    public void didYesNoRequest_ClickYesNoFinished(boolean isMatched, int commandCode) {
    }

    @Override
    public void didYesNoRequest_ClickYesNoListFinished(boolean isMatched, int commandCode) {
    }

    @Override
    public void didYesNoRequest_CheckYesNoRight(int numAlreadyClickToday, int maxDailyLimitClickForNonVIP, String becomeVIPToUseUnlimitedYesNo) {
    }

    @Override
    public void didYesNoRequest_UnreadCountFinished(int chatCount, int unreadReplyCount, int chatRecommendationFeatureCount, int isShow) {
    }

    // YesNoHelper.YesNoHelperDelegate
    @Override
    public void YesNoHelperAddYesNo(String memberKey) {
    }

    @Override
    public void YesNoHelperAddYesNoFail(String memberKey) {
        // A declined answer (no right, daily limit) puts the card back on top.
        Member member = mAnsweredMembers.remove(memberKey);
        if (member == null || members.contains(member)) {
            return;
        }
        members.add(0, member);
        if (view != null) {
            mCardAdapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    @Override
    public void YesNoHelperAddYesNoFinished(Boolean isMatched, String memberKey) {
    }

    private class CardAdapter extends BaseAdapter {
        private Context context;

        CardAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cardView = convertView;
            if (cardView == null) {
                cardView = LayoutInflater.from(context).inflate(R.layout.yes_no_item, parent, false);
            }
            Member member = members.get(position);

            ((TextView) cardView.findViewById(R.id.bookText)).setText(cardText(member));
            ImageView cardImage = (ImageView) cardView.findViewById(R.id.cardImage);
            if (!isFilled(member.mPhoto)) {
                cardImage.setImageResource(R.drawable.empty_photo);
                return cardView;
            }
            Picasso.with(context)
                    .load(AppGlobal.getPhotoUrl(member.mPhoto))
                    .placeholder(R.drawable.empty_photo)
                    .error(R.drawable.empty_photo)
                    .fit()
                    .tag(context)
                    .into(cardImage);
            return cardView;
        }

        /**
         * "Name (Age), Location, Industry", leaving out what the member has not filled in.
         */
        private String cardText(Member member) {
            String text = member.mName + " (" + member.mAge + ")";
            if (isFilled(member.mLocation)) {
                text += ", " + member.mLocation;
            }
            if (isFilled(member.mIndustry)) {
                text += ", " + member.mIndustry;
            }
            return text;
        }

        private boolean isFilled(String value) {
            return value != null && !value.isEmpty() && !value.equals("null");
        }
    }
}
