/*
 * Destination search screen that lists earlier searches from a local table and fetches suggestions
 * from the search API as the user types. On each non-blank text change the watcher cancels the
 * previous AutoCompleteTask and starts a new one. That task writes the shared autoCompleteRS
 * field, and its onPostExecute swaps the list adapter. Picking a row or pressing search saves the
 * chosen ResultItem to the table and returns it as the result extra. The table is opened in
 * onCreate before the views are set up and is closed in onDestroy.
 */
package com.garmevex.tonight.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.SAFUtil;
import cn.salesuite.saf.utils.StringHelper;

import com.garmevex.tonight.R;
import com.garmevex.tonight.adapter.SearchAdapter;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.db.AutocompleteTable;
import com.garmevex.tonight.domain.AutoCompletePost;
import com.garmevex.tonight.domain.AutoCompleteRS;
import com.garmevex.tonight.domain.AutoCompleteRS.ResultItem;
import com.garmevex.tonight.ui.ClearHistoryToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * 目的地搜索页面,包含搜索本地db，请求搜索API
 */
public class AutoCompleteActivity extends BaseActivity {

    /**
     * Extra key under which the chosen ResultItem is returned with RESULT_OK.
     */
    public static final String AUTO_COMPLETE_RESULT_ITEM = "result_item";
    /**
     * Key for the incoming keyword extra; callers must use this constant, since its value is
     * spelled "ketword".
     */
    public static final String KEYWORD = "ketword"; // 搜索词

    @InjectView(id = R.id.searchEdit)
    private EditText searchEdit;
    @InjectView(id = R.id.searchBtn)
    private Button searchBtn;
    @InjectView(id = R.id.listView)
    private ListView listView;
    @InjectView(id = R.id.searchDelete)
    private ImageView searchDelete;
    /**
     * Filled by Injector.injectInto in onCreate; stays null when the extra is absent.
     */
    @InjectExtra(key = KEYWORD)
    private String keyword; // 搜索词

    private SearchAdapter searchAdapter;
    /**
     * Shared by the background task, which writes it, and by onPostExecute and the search button,
     * which read it; it may hold results for an earlier text or be null while a request is pending
     * or after one fails.
     */
    private AutoCompleteRS autoCompleteRS;

    /**
     * Set only by initData and used by the clear-history row handler, which can only fire when
     * initData built the list.
     */
    private List<AutoCompleteRS.ResultItem> resultItems;
    public AutoCompleteTextWatcher textWatcher = new AutoCompleteTextWatcher();

    private AutoCompleteTask autoCompleteTask;
    private AutocompleteTable mAutocompleteTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_complete);
        // Injection must run before initViews, which uses the injected views and keyword.
        Injector.injectInto(this);
        // Created before initViews and initData because both use it; closed in onDestroy.
        mAutocompleteTable = new AutocompleteTable(this);
        initViews();
        initData();
    }

    private void initViews() {
        // A preset keyword is shown with the cursor at its end.
        if (!TextUtils.isEmpty(keyword)) {
            searchEdit.setText(keyword);
            searchEdit.requestFocus();
            searchEdit.setSelection(keyword.length());
        } else {
            searchEdit.requestFocus();
        }
        // The watcher is added after setText, so a preset keyword does not start a request.
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard when the text is not blank; returning false leaves
                // the key to the EditText.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    finishInput();
                }
                return false;
            }
        });
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.requestFocus();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ResultItem resultItem = (ResultItem) listView.getItemAtPosition(position);
                // The clear-history row is recognised by its text matching the string resource,
                // which is the row initData appends.
                if (getString(R.string.clear_history).equals(resultItem.keywords)) {
                    // 清空历史
                    trackEvent("HotelList_ClearKeywordSearchHistory", 1);
                    mAutocompleteTable.deleteTable();
                    ClearHistoryToast toast = new ClearHistoryToast(AutoCompleteActivity
                            .this);
                    toast.makeText(AutoCompleteActivity.this.getString(R
                            .string.history_has_been_cleared), Toast.LENGTH_SHORT).show();
                    // Clearing the text fires the watcher, but blank text returns early, so no
                    // request starts.
                    searchEdit.setText("");
                    resultItems.clear();
                    searchAdapter.notifyDataSetChanged();
                } else {
                    app.session.put("refresh_status", false);
                    SAFUtil.hideSoftInputFromWindow(AutoCompleteActivity.this,
                            searchEdit);
                    // The pick is saved to history before it is returned.
                    mAutocompleteTable.insertItem(resultItem);
                    Intent i = new Intent();
                    i.putExtra(AUTO_COMPLETE_RESULT_ITEM, resultItem);
                    setResult(Activity.RESULT_OK, i);
                    AutoCompleteActivity.this.finish();
                    AutoCompleteActivity.this.overridePendingTransition(
                            R.anim.nothing, R.anim.slide_out_to_bottom);
                }

            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SAFUtil.hideSoftInputFromWindow(AutoCompleteActivity.this,
                        searchEdit);
                if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
                    trackCustomVariable(VAR_CUSTOMER_DISTANCE_INDEX, "KeywordsSearch");
                    trackEvent("HotelList_KeywordsSearch", 1);
                    app.session.put("refresh_status", false);
                    ResultItem resultItem = null;
                    boolean state = false;
                    // Takes the first suggestion whose keywords equal or contain the typed text;
                    // for example, typing "Bund" against ["The Bund", "Bund Park"] picks "The
                    // Bund".
                    if (autoCompleteRS != null && autoCompleteRS.result != null && autoCompleteRS.result.size() > 0) {
                        for (ResultItem item : autoCompleteRS.result) {
                            if (searchEdit.getText().toString()
                                    .equals(item.keywords)
                                    || (item.keywords != null && item
                                    .keywords
                                    .contains(searchEdit.getText()
                                            .toString()))) {
                                state = true;
                                resultItem = item;
                                break;
                            }
                        }
                    }
                    // With no match, the typed text becomes a new item whose other fields are
                    // empty strings.
                    if (!state) {
                        ResultItem item = new ResultItem();
                        item.keywords = searchEdit.getText()
                                .toString();
                        item.reference = "";
                        item.type = "";
                        item.latitude = "";
                        item.longitude = "";

                        resultItem = item;

                    }
                    mAutocompleteTable.insertItem(resultItem);
                    Intent i = new Intent();
                    i.putExtra(AUTO_COMPLETE_RESULT_ITEM, resultItem);
                    setResult(Activity.RESULT_OK, i);
                    AutoCompleteActivity.this.finish();
                    AutoCompleteActivity.this.overridePendingTransition(
                            R.anim.nothing, R.anim.slide_out_to_bottom);
                }
            }
        });

        searchDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                searchDelete.setVisibility(View.GONE);
            }
        });
    }

    private void initData() {
        // 无输入站示数据库数据
        resultItems = mAutocompleteTable.getResultItems();
        // The clear-history row is added only when history exists; with empty history no adapter
        // is set until the first results arrive.
        if (resultItems != null && resultItems.size() > 0) {
            ResultItem item = new ResultItem();
            item.keywords = getString(R.string.clear_history);
            resultItems.add(item);

            searchAdapter = new SearchAdapter(AutoCompleteActivity.this,
                    resultItems);
            listView.setAdapter(searchAdapter);
        }
    }

    private void finishInput() {
        // Blank or whitespace-only input leaves the keyboard open.
        if (!searchEdit.getText().toString().trim().equals("")) {
            // 将软键盘关掉
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS
                    );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭数据库
        mAutocompleteTable.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bool;

        // Back cancels any running request and closes with the same slide-out used when returning
        // a result, but sets no result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 不刷新
            app.session.put("refresh_status", false);
            // 搜索请求后台自动取消
            if (autoCompleteTask != null) {
                // Only the most recently started task is held here; each earlier one was cancelled
                // when the next one started. A cancelled task skips onPostExecute.
                autoCompleteTask.cancel(true);
            }
            finish();
            overridePendingTransition(R.anim.nothing,
                    R.anim.slide_out_to_bottom);
            bool = true;
        } else {
            bool = super.onKeyDown(keyCode, event);
        }
        return bool;
    }

    /**
     * Runs one suggestion request for params[0] and returns a Constant result code; the parsed
     * response is left in autoCompleteRS, not in the return value.
     */
    class AutoCompleteTask extends AsyncTask<String, String[], Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            AutoCompletePost autoCompletePost = new AutoCompletePost();
            autoCompletePost.cityId = (String) app.session
                    .get("city_id");
            autoCompletePost.keywords = params[0];
            // Reset first, so that a value left by an earlier task cannot count as this request's
            // success.
            autoCompleteRS = null;
            try {
                // 网络链接
                UrlBuilder builder = new UrlBuilder(
                        APIConstant.AUTO_COMPLETE_URL);
                builder = AppUtil.getUrlBuilder(builder);
                // 数据签名
                builder.parameter("signKey",
                        Uri.encode(Md5Encrypt.getInstance().getMd5(autoCompletePost)));
                final String url = builder.buildUrl();
                final HttpJsonPost client = new HttpJsonPost();
                StringEntity entity = client.objToEntity(autoCompletePost);
                client.makeHTTPRequest(url, null, entity,
                        new CommHttpClient.OnResponseReceivedListener() {

                            @Override
                            public void onResponseReceived(InputStream inputStream) {
                                try {
                                    // This writes the activity field shared by every task, so a
                                    // task cancelled by a newer one leaves it alone.
                                    if (!isCancelled()) {
                                        autoCompleteRS = client.parseAs(AutoCompleteRS.class, inputStream);
                                    }
                                } catch (Exception e) {
                                    // A parse failure is only printed; it leaves the field null,
                                    // so the check after the request reports RESULT_IOERROR.
                                    e.printStackTrace();
                                }
                            }
                        });
                // The field is read right after the request call. A result counts only if the
                // listener has already set it; each task resets it to null first.
                if (autoCompleteRS == null) {
                    throw new IOException();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Both request failures and a missing response end here.
                return Constant.RESULT_IOERROR;
            }
            return Constant.RESULT_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Only a successful, non-empty result replaces the list; an empty result keeps the
            // history or the earlier suggestions on screen.
            if (result == Constant.RESULT_SUCCESS
                    && autoCompleteRS.result != null && autoCompleteRS.result.size() > 0) {
                searchAdapter = new SearchAdapter(AutoCompleteActivity.this,
                        autoCompleteRS.result);
                listView.setAdapter(searchAdapter);
            }

        }

    }

    public class AutoCompleteTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before,
                                  int count) {
            // Each change that is not blank cancels the previous task and starts a new one, so only
            // the latest text's results replace the list.
            String commitValue = charSequence.toString();
            if (!TextUtils.isEmpty(commitValue)) {
                // The delete icon shows whenever there is any text, even whitespace.
                searchDelete.setVisibility(View.VISIBLE);
            } else {
                searchDelete.setVisibility(View.GONE);
            }
            // Whitespace-only text and the clear-history label start no request, so clearing
            // history and setting it programmatically stay local.
            if (StringHelper.isBlank(commitValue)
                    || commitValue.equals(getString(R.string.clear_history))) {
                return;
            } else {
                //关键字搜索
                if (autoCompleteTask != null) {
                    autoCompleteTask.cancel(true);
                }
                autoCompleteTask = new AutoCompleteTask();
                AsyncTaskExecutor.executeAsyncTask(autoCompleteTask,
                        commitValue);
            }

        }
    }

}
