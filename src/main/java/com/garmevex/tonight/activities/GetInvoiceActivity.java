/*
 * Shows a self-service invoice request form filled in from the order detail passed in the
 * launching intent, checks the input, asks the user to confirm, then posts the request in the
 * background. Control runs from the submit click to checkInfo, then the confirmation dialog,
 * requestInvoice and RequestInvoiceTask. The task's doInBackground stores the parsed reply in
 * invoiceResponse, and its onPostExecute reads that field back on the UI thread. On a reply with
 * code 200, requestSuccess shows a final dialog whose button closes the screen with result code
 * 100; any other code shows the server's message as a toast.
 */
package com.garmevex.tonight.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.HttpResponse;
import com.garmevex.tonight.domain.OrderDetailResponse;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * The annotated view fields stay null until onCreate calls Injector.injectInto.
 */
public class GetInvoiceActivity extends BaseActivity {

    @InjectView(id = R.id.menuBtn)
    private Button menuBtn;
    @InjectView(id = R.id.title)
    private TextView titleView;
    @InjectView(id = R.id.invoice_amount)
    private TextView invoiceAmountView;
    @InjectView(id = R.id.invoice_title)
    private EditText invoiceTitleView;
    @InjectView(id = R.id.name)
    private EditText nameView;
    @InjectView(id = R.id.mobile)
    private EditText mobileView;
    @InjectView(id = R.id.address)
    private EditText addressView;
    @InjectView(id = R.id.postcode)
    private EditText postcodeView;
    @InjectView(id = R.id.invoice_amount_desc)
    private TextView invoiceAmountDescView;
    @InjectView(id = R.id.invoice_content)
    private TextView invoiceContentView;
    @InjectView(id = R.id.button)
    private Button submitButton;

    /**
     * The order being invoiced, read once from the "orderDetail" intent extra; it supplies the
     * amount, the cnfnum and the pre-filled name and phone, and it is null when the extra is
     * absent.
     */
    private OrderDetailResponse.OrderDetail orderDetail;
    private Dialog confirmDialog;
    /**
     * Written by the network listener on the background thread, then read by doInBackground's null
     * check and by onPostExecute.
     */
    private HttpResponse invoiceResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_invoice);

        // Must come after setContentView so the annotated views can be found, and before any
        // listener or updateView touches them.
        Injector.injectInto(this);

        orderDetail = (OrderDetailResponse.OrderDetail) getIntent().getSerializableExtra("orderDetail");

        titleView.setText("自助发票索取");
        // The menu button and the title both act as back buttons and close the screen without
        // setting a result.
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmDialog == null) {
                    confirmDialog = new Dialog(GetInvoiceActivity.this);
                }

                // The analytics event and the confirmation happen only when every check passes;
                // otherwise checkInfo has already shown a toast.
                if (checkInfo()) {
                    trackEvent("FillInvoicePage_SubmitInvoice", 1);
                    showDialog();
                }
            }
        });

        updateView();
    }

    /**
     * Builds a new confirmation dialog on each submit; only its positive button starts the
     * request, and cancel leaves the form unchanged.
     */
    void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("今夜酒店特价")
                .setMessage("发票申请后内容不能修改,请确认!");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                requestInvoice();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The guest name fills both the recipient and the invoice-title fields, and each setSelection
     * moves the cursor to the end of the inserted text.
     */
    void updateView() {
        if (orderDetail != null) {
            // The cast truncates, so a fractional price such as 199.9 is shown as 199, while the
            // request sends totalPrice in its full string form.
            invoiceAmountView.setText("" + (int)orderDetail.totalPrice);
            nameView.setText(orderDetail.guestName);
            nameView.setSelection(orderDetail.guestName.length());
            invoiceTitleView.setText(orderDetail.guestName);
            invoiceTitleView.setSelection(orderDetail.guestName.length());
            mobileView.setText(orderDetail.contactPhone);
            mobileView.setSelection(orderDetail.contactPhone.length());
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with one toast and false;
     * the postcode is optional and never checked.
     */
    boolean checkInfo() {
        if (TextUtils.isEmpty(invoiceTitleView.getText().toString())) {
            new GarmeVexToast(this).showToast("发票抬头不能为空");
        } else if (TextUtils.isEmpty(nameView.getText().toString())) {
            new GarmeVexToast(this).showToast("收件人姓名不能为空");
        } else if (TextUtils.isEmpty(mobileView.getText().toString())) {
            new GarmeVexToast(this).showToast("手机号不能为空");
        } else if (mobileView.getText().toString().length() != 11) {
            new GarmeVexToast(this).showToast("手机号不对，不会是山寨的吧^_^");
        } else if (!mobileView.getText().toString().matches("^([1][3,4,5,8])([0-9]{9})$")) {
            new GarmeVexToast(this).showToast("手机号不对，不会是山寨的吧^_^");
        } else if (TextUtils.isEmpty(addressView.getText().toString())) {
            new GarmeVexToast(this).showToast("地址不能为空");
        } else {
            return true;
        }

        return false;
    }

    /**
     * doInBackground ignores its arguments, so an empty array is passed.
     */
    void requestInvoice() {
        AsyncTaskExecutor.executeAsyncTask(new RequestInvoiceTask(), new String[0]);
    }

    /**
     * Pressing this dialog's button hands result code 100 to the calling activity and closes this
     * screen.
     */
    void requestSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("今夜酒店特价")
                .setMessage("提交成功!我们会在7至14个工作日内寄出您的发票.如需帮助,请拨打客服电话.");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                setResult(100);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reports only RESULT_SUCCESS or RESULT_IOERROR as its result; the server reply itself travels
     * through the invoiceResponse field.
     */
    class RequestInvoiceTask extends AsyncTask<String, String[], Integer> {

        @Override
        protected Integer doInBackground(String... strings) {

            try {
                UrlBuilder builder = new UrlBuilder(APIConstant.GET_INVOICE_URL);
                builder.parameter("isTest", getResources().getBoolean(R.bool.test));
                builder = AppUtil.getUrlBuilder(builder);
                // The same map becomes both the JSON body and the signature input, so both cover
                // the same fields.
                HashMap<String, String> queries = new HashMap<String, String>();
                queries.put("receiverName", nameView.getText().toString());
                queries.put("invoiceHead", invoiceTitleView.getText().toString());
                queries.put("contractTel", mobileView.getText().toString());
                queries.put("invoiceAmount", orderDetail.totalPrice + "");
                queries.put("invoiceAddr", addressView.getText().toString());
                queries.put("invoiceBody", "住宿费");
                queries.put("cnfnum", orderDetail.cnfnum);
                // zipcode is sent only when the postcode field has text.
                if (!TextUtils.isEmpty(postcodeView.getText().toString()))
                    queries.put("zipcode", postcodeView.getText().toString());

                // A logged-in user is identified by login mobile and anyone else by original user
                // id, never both.
                if (User.currentUser().isLoggedIn())
                    queries.put("loginMobile", User.currentUser().getMobile());
                else
                    queries.put("userId", User.currentUser().getOriginalUserId());

                // The signature is computed from the map as it stands here, so a field added to
                // queries after this line would be sent in the body but not covered by signKey;
                // Uri.encode keeps the digest's characters from breaking the query string.
                builder.parameter("signKey",
                        Uri.encode(Md5Encrypt.getInstance().getMd5(queries)));

                String url = builder.buildUrl();

                final HttpJsonPost client = new HttpJsonPost();

                StringEntity entity = client.objToEntity(queries);

                client.makeHTTPRequest(url, null, entity,
                        new CommHttpClient.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(InputStream in) {
                                // A parse failure is only printed and leaves invoiceResponse as it
                                // was, so the check below can turn it into RESULT_IOERROR.
                                try {
                                    invoiceResponse = client.parseAs(HttpResponse.class, in);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                // Turning a missing reply into an exception lets the single catch below map it to
                // RESULT_IOERROR.
                if (invoiceResponse == null) {
                    throw new IOException();
                }

            } catch (Exception e) {
                // Also catches the missing order detail that onCreate lets through.
                e.printStackTrace();
                return Constant.RESULT_IOERROR;
            }

            return Constant.RESULT_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Only RESULT_SUCCESS is handled; with RESULT_IOERROR the form stays as it is and no
            // message appears.
            if (result.intValue() == Constant.RESULT_SUCCESS) {

                // A reply that parsed but has any code other than 200 is shown to the user as its
                // own message text.
                if (invoiceResponse.code == 200)
                    requestSuccess();
                else
                    new GarmeVexToast(GetInvoiceActivity.this).showToast(invoiceResponse.message);
            }
        }
    }
}
