/*
 * Lets the user pick a value for a named field type and returns it to the caller as typeName,
 * typeVal and typeKey extras. onCreate reads the request from the Intent and builds a key/value
 * list from a JSON string, a fixed gender pair or the shared AppGlobal.mBuildInType data. It then
 * attaches either a single-choice TypeAdapter, which returns the result and finishes on its own,
 * or a MultiSelectRecyclerViewAdapter for interest, personality, language and lovercriteria. For
 * the multi-select types, selection changes arrive through the ClickListener callbacks, and the
 * confirm menu item joins the selected entries into the result. The fields hold the request so the
 * menu handlers can still use it after onCreate.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETKeyValuePair;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class TypeSelectionActivity extends AppCompatActivity implements MultiSelectRecyclerViewAdapter.ViewHolder.ClickListener{
    /**
     * Each request field defaults to an empty string, so later equals and trim calls still work
     * when an extra is absent.
     */
    private String emptySelectionVal = "";
    private String typeName = "";
    private String typeKey = "";
    private String typeTitle = "";
    private String message = "";
    private String approvalStatus = "";
    private String selectionVals = "";
    /**
     * These flags, and the string fields other than typeName, typeKey and emptySelectionVal, are
     * filled only for userbcchat. They are used only to pass the request on to the message editor.
     */
    private boolean mUsedByYesNo = false;
    private boolean mUsedByUserBCChat = false;
    private boolean mNotShowSelectMessage = false;
    private ETKeyValuePairList valPairList;
    private MultiSelectRecyclerViewAdapter mAdapter;
    private String comeFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        Intent data = getIntent();
        // Each extra is copied only when present and non-null; otherwise the empty default stays.
        if (data.hasExtra("typeName") && data.getStringExtra("typeName") != null) {
            typeName = data.getStringExtra("typeName");
        }

        if (data.hasExtra("typeKey") && data.getStringExtra("typeKey") != null) {
            typeKey = data.getStringExtra("typeKey");
        }

        if (data.hasExtra("emptySelectionVal") && data.getStringExtra("emptySelectionVal") != null) {
            emptySelectionVal = data.getStringExtra("emptySelectionVal");
        }

        // Only the userbcchat type reads these extras; for other types they stay empty even if the
        // caller sent them.
        if (typeName.equals("userbcchat")) {
            if (data.hasExtra("typeTitle") && data.getStringExtra("typeTitle") != null) {
                typeTitle = data.getStringExtra("typeTitle");
            }
            if (data.hasExtra("Message") && data.getStringExtra("Message") != null) {
                message = data.getStringExtra("Message");
            }
            if (data.hasExtra("approvalStatus") && data.getStringExtra("approvalStatus") != null) {
                approvalStatus = data.getStringExtra("approvalStatus");
            }
            if (data.hasExtra("selectionVals") && data.getStringExtra("selectionVals") != null) {
                selectionVals = data.getStringExtra("selectionVals");
            }
            if (data.hasExtra("comeFrom")) {
                comeFrom = data.getStringExtra("comeFrom");
            }
            mUsedByYesNo = data.getBooleanExtra("mUsedByYesNo", false);
            mUsedByUserBCChat = data.getBooleanExtra("mUsedByUserBCChat", false);
            mNotShowSelectMessage = data.getBooleanExtra("mNotShowSelectMessage", false);
            // A typeKey of the literal text "null", in any case, becomes an empty key. In
            // TypeAdapter that matches only an entry whose key is empty, such as the one added for
            // emptySelectionVal.
            if (typeKey.toLowerCase().equals("null")) {
                typeKey = "";
            }
        }

        TextView mToolbarTitle = (TextView)findViewById(R.id.my_toolbar_title);
        // For any type, the title uses the typeTitle extra when it is non-blank and falls back to
        // typeName otherwise.
        mToolbarTitle.setText(data.hasExtra("typeTitle") && data.getStringExtra("typeTitle") != null && !data.getStringExtra("typeTitle").trim().isEmpty() ? data.getStringExtra("typeTitle") : typeName);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // The toolbar's own TextView shows the title, so the ActionBar title is hidden while the
        // up arrow stays.
        ab.setDisplayShowTitleEnabled(false);

        // Recycler View
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.type_recycler_view);
        // setHasFixedSize(true) tells RecyclerView that adapter changes don't alter its own size,
        // which lets it skip some layout passes.
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        try {
            // The build-in type data is loaded once from shared storage. If it is still null, only
            // the userbcchat and gender lists, which don't use it, are shown.
            if (AppGlobal.mBuildInType == null) {
                AppGlobal.mBuildInType = AppGlobal.getSharedBuildInType(TypeSelectionActivity.this);
            }

            if (AppGlobal.mBuildInType != null || typeName.equals("userbcchat") || typeName.equals("gender")) {
                valPairList = new ETKeyValuePairList();

                if (typeName.equals("userbcchat")) {
                    // selectionVals must be a JSON object. Each name becomes a key and its trimmed
                    // string value becomes the label; for example, {"1":" Yes ","2":"No"} gives
                    // the pairs 1 to "Yes" and 2 to "No".
                    JSONObject jsonObject = new JSONObject(selectionVals);
                    for (int yn = 0; yn < jsonObject.length(); yn++) {
                        String key = jsonObject.names().get(yn).toString();
                        String value = jsonObject.getString(jsonObject.names().get(yn).toString()).trim();
                        valPairList.add(key, value);
                    }
                } else if (typeName.equals("gender")) {
                    valPairList.add("male", getResources().getString(R.string.male));
                    valPairList.add("female", getResources().getString(R.string.female));
                } else {
                    // Get Selection List
                    ETKeyValuePairList fieldList = (ETKeyValuePairList) AppGlobal.mBuildInType.mFieldSelection.get(typeName).value;

                    // Iterate to dynamically add list elements into the view
                    int i =0;
                    while(i<fieldList.size()) {
                        String key = fieldList.get(i).key.toString();
                        String value = fieldList.get(i).value.toString();

                        valPairList.add(key, value);
                        i++;
                    }
                }

                // A blank emptySelectionVal adds nothing. Otherwise an entry with an empty key is
                // added, and choosing it in TypeAdapter returns empty typeVal and typeKey.
                if (!emptySelectionVal.trim().isEmpty()) {
                    valPairList.add("", emptySelectionVal, 0);
                }

                // The same four types are tested in onCreateOptionsMenu and in the confirm
                // handler. All three lists must match, or a type would get a multi-select list
                // without its confirm menu, or the reverse.
                if (typeName.equals("interest") || typeName.equals("personality") || typeName.equals("language") || typeName.equals("lovercriteria")) {
                    mAdapter = new MultiSelectRecyclerViewAdapter(this, valPairList, typeName, typeKey, this);
                    mRecyclerView.setAdapter(mAdapter);
                }
                else {
                    if (typeName.equals("reportuserreason")) {
                        // For reportuserreason, the entry that valPairList.get("0") returns is
                        // removed before display.
                        valPairList.remove(valPairList.get("0"));
                    }

                    // specify an adapter
                    TypeAdapter mAdapter = new TypeAdapter(this, valPairList, typeName, typeKey);
                    // The listener's methods are empty, but the listener must still be set,
                    // because TypeAdapter attaches its row click handlers only when one exists.
                    mAdapter.setOnItemClickListener(new TypeAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {

                        }
                    });
                    mRecyclerView.setAdapter(mAdapter);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(TypeSelectionActivity.this, "TypeSelectionActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the multi-select types inflate menu_type_select; the method returns true in every
        // case.
        if (typeName.equals("interest") || typeName.equals("personality") || typeName.equals("language") || typeName.equals("lovercriteria")) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_type_select, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // For userbcchat, the whole request goes to UserBCChatMsgEditActivity with
        // FLAG_ACTIVITY_FORWARD_RESULT, so the result that activity sets goes to this activity's
        // caller. This activity then finishes in every case; for other types it finishes with
        // RESULT_CANCELED, because no result was set.
        if (id == R.id.action_edit) {
            if (typeName.equals("userbcchat")) {
                Intent data = new Intent(getApplicationContext(), UserBCChatMsgEditActivity.class);

                data.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                data.putExtra("emptySelectionVal", emptySelectionVal);
                data.putExtra("typeName", typeName);
                data.putExtra("typeTitle", typeTitle);
                data.putExtra("Message", message);
                data.putExtra("typeKey", typeKey);
                data.putExtra("approvalStatus", approvalStatus);

                data.putExtra("selectionVals", selectionVals);
                data.putExtra("mUsedByYesNo", mUsedByYesNo);
                data.putExtra("mUsedByUserBCChat", mUsedByUserBCChat);
                data.putExtra("mNotShowSelectMessage", mNotShowSelectMessage);
                data.putExtra("comeFrom", comeFrom);

                startActivity(data);
            }
            finish();
            return true;
        }
        else if (id == R.id.action_confirm) {

            if (typeName.equals("interest") || typeName.equals("personality")|| typeName.equals("language")|| typeName.equals("lovercriteria")) {

                // Stops here when no multi-select adapter was attached, for example after onCreate
                // found no data.
                if (mAdapter == null) {
                    return true;
                }

                // Language needs at least one selection: the dialog is shown, false is returned
                // and the activity stays open.
                if (typeName.equals("language") && mAdapter.getSelectedItems().size() == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
                    builder.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title));
                    builder.setMessage(getResources().getString(R.string.error_field_required_dynamic, getResources().getString(R.string.language)));
                    builder.setPositiveButton(getResources().getString(R.string.Confirm), null);
                    builder.show();

                    return false;
                }

                String strValue = "";
                String strKey = "";
                // Values are joined with ", " and keys with "|", in the iteration order of
                // getSelectedItems. For example, indexes 0 and 2 holding a/A and c/C give typeVal
                // "A, C" and typeKey "a|c". No selections, which the other three types allow, give
                // two empty strings.
                Iterator<Integer> mSelectedItems = mAdapter.getSelectedItems().iterator();
                while (mSelectedItems.hasNext()) {
                    int index = mSelectedItems.next();
                    // A separator is added only once the string is non-empty, so there is no
                    // leading separator. An item with an empty value leaves no separator before
                    // the next one.
                    strValue += strValue.isEmpty() ? "" : ", ";
                    strValue += mAdapter.mDataset.get(index).value.toString();

                    strKey += strKey.isEmpty() ? "" : "|";
                    strKey += mAdapter.mDataset.get(index).key.toString();
                }

                Intent data = new Intent();
                data.putExtra("typeName", typeName);
                data.putExtra("typeVal", strValue);
                data.putExtra("typeKey", strKey);
                setResult(RESULT_OK, data);

                finish();

                return true;
            }
        }
        else if (id == android.R.id.home){
            this.finish();
            return true;
        }

        // Items not handled above, including confirm for single-choice types, go to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Resources getResources() {
        // Forces a font scale of 1.0 on every lookup, so the system font size setting doesn't
        // change text sizes here. The configuration is changed in place and updated only when it
        // differs.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onItemClicked(int position) {
        // Selection changes from MultiSelectRecyclerViewAdapter are passed back to it. These
        // callbacks come only from that adapter, which is the only case where mAdapter is set.
        toggleSelection(position);
    }

    @Override
    public boolean onItemLongClicked(int position) {
        toggleSelection(position);
        // A long press toggles the selection like a tap and is reported as consumed.
        return true;
    }

    //Toggle selection methods
    private void toggleSelection(int position) {
        mAdapter.toggleSelection(position);
    }
}
