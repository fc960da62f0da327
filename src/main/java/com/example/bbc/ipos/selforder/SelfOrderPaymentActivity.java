/*
 * Runs the payment step of a self-order kiosk: the customer picks card or cash, a non-fiscal order
 * ticket is printed, and the activity returns a result naming the payment mode and the table it
 * created. Card, cash and both print buttons stay disabled until preparation zones and payment
 * types are in the shared State and a printer address is found for the "SelfOrder" zone. A card
 * payment runs either through an external app that answers with a "paymentresult" URI, handled in
 * onNewIntent, or through TransactionHandler callbacks; both paths end in
 * handleElectronicPaymentResponse. Before any print, ensureFictiveTable reuses State's current
 * table or reserves an order number from 0 to 100 and saves a table for it. Any failure to print
 * or to create the table hands over to KioskFatalErrorActivity and closes this screen without a
 * result.
 */
package com.example.bbc.ipos.selforder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bbc.customViews.CustomProgressDialog;
import com.example.bbc.dataModels.DefaultResult;
import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.dataModels.PAXPaymentResponse;
import com.example.bbc.dataModels.Payment;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.PreparationZone;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.standalone.KioskFatalErrorActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.modules.TransactionHandler;
import com.example.bbc.printers.EpsonFiscalPrinter;
import com.example.bbc.utility.Parser;
import com.example.bbc.utility.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the process-wide State.Instance (cart, payments, tables, contact email), so
 * whatever it stores there stays visible to the caller after finish.
 */
public class SelfOrderPaymentActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Keys and values of the result Intent set in finishWithMode. The caller reads the mode, plus
     * the table id and name when a table exists.
     */
    public static final String EXTRA_PAYMENT_MODE = "payment_mode";
    public static final String PAYMENT_MODE_CASH_PENDING = "CASH_PENDING";
    public static final String PAYMENT_MODE_CARD = "CARD";
    public static final String EXTRA_TABLE_ID = "self_order_table_id";
    public static final String EXTRA_TABLE_NAME = "self_order_table_name";

    /**
     * Optional input extra; its value is copied into the OrderType of any table created in
     * createFictiveTable.
     */
    public static final String EXTRA_ORDER_TYPE = "self_order_order_type";

    /**
     * Host that marks an incoming Intent URI as a card payment result; every other URI is ignored
     * by handlePaymentIntent.
     */
    private static final String PAYMENT_HOST = "paymentresult";

    // Required preparation zone name for SelfOrder.
    private static final String SELF_ORDER_ZONE_NAME = "SelfOrder";

    /**
     * Four mutually exclusive panels. The show* methods set the visibility of all four together,
     * so exactly one is visible after each call.
     */
    private LinearLayout layoutSelection;
    private LinearLayout layoutWaiting;
    private LinearLayout layoutReceiptDelivery;
    private LinearLayout layoutReceiptEmail;

    private TextView tvOrderNumber;
    private TextView tvTotal;
    private TextView tvStatus;

    /**
     * Full-screen overlay that hides itself on any tap. It only informs the user and never closes
     * the activity.
     */
    private View errorOverlay;
    private TextView tvErrorTitle;
    private TextView tvErrorMessage;

    private Button btCard;
    private Button btCash;
    private Button btCancel;

    private Button btReceiptPrint;
    private Button btReceiptEmail;
    private EditText etReceiptEmail;
    private Button btEmailContinue;
    private Button btEmailBack;

    private CustomProgressDialog progressDialog;

    /**
     * Set when each prerequisite load succeeds; maybeEnableButtons needs both, whichever load
     * finishes last.
     */
    private boolean zonesLoaded;
    private boolean paymentsLoaded;

    /**
     * Filled by resolvePrinterIpOrFail and only used to gate the buttons; the print calls below do
     * not receive it.
     */
    private String printerIp;

    /**
     * Time of the last click that was accepted. Starting at 0 means the first click always passes.
     */
    private long lastClickTime;
    private static final long CLICK_DEBOUNCE_MS = 450L;

    /**
     * May be null when the caller sent no extra; in that case created tables get a null OrderType.
     */
    private String orderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_order_payment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        bindControls();
        setListeners();

        orderType = getIntent() != null ? getIntent().getStringExtra(EXTRA_ORDER_TYPE) : null;

        refreshHeader();

        // Disable until prerequisites are available (or loaded).
        setButtonsEnabled(false);

        loadPrerequisites();
        // Handles the case where this activity was started directly by a payment result URI rather
        // than by the kiosk flow.
        handlePaymentIntent(getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored Intent, so later getIntent() calls see the payment result and not
        // the original launch Intent.
        setIntent(intent);
        handlePaymentIntent(intent);

        // If a previous progress dialog was left open, make sure we close it when we return.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.delayedDismiss();
            }
        });
    }

    /**
     * Only the card and cash buttons and the text views are used without null checks. The other
     * views are checked wherever they are used, so layouts without them still work.
     */
    private void bindControls() {
        layoutSelection = findViewById(R.id.layoutSelection);
        layoutWaiting = findViewById(R.id.layoutWaiting);
        layoutReceiptDelivery = findViewById(R.id.layoutReceiptDelivery);
        layoutReceiptEmail = findViewById(R.id.layoutReceiptEmail);

        tvOrderNumber = findViewById(R.id.tvOrderNumber);
        tvTotal = findViewById(R.id.tvTotal);
        tvStatus = findViewById(R.id.tvStatus);

        errorOverlay = findViewById(R.id.errorOverlay);
        tvErrorTitle = findViewById(R.id.tvErrorTitle);
        tvErrorMessage = findViewById(R.id.tvErrorMessage);

        btCard = findViewById(R.id.btPayByCard);
        btCash = findViewById(R.id.btPayCash);
        btCancel = findViewById(R.id.btCancelPayment);

        btReceiptPrint = findViewById(R.id.btReceiptPrint);
        btReceiptEmail = findViewById(R.id.btReceiptEmail);
        etReceiptEmail = findViewById(R.id.etReceiptEmail);
        btEmailContinue = findViewById(R.id.btEmailContinue);
        btEmailBack = findViewById(R.id.btEmailBack);
    }

    /**
     * All buttons share this activity as their listener; onClick tells them apart by reference.
     */
    private void setListeners() {
        btCard.setOnClickListener(this);
        btCash.setOnClickListener(this);

        if (btCancel != null) btCancel.setOnClickListener(this);

        if (btReceiptPrint != null) btReceiptPrint.setOnClickListener(this);
        if (btReceiptEmail != null) btReceiptEmail.setOnClickListener(this);
        if (btEmailContinue != null) btEmailContinue.setOnClickListener(this);
        if (btEmailBack != null) btEmailBack.setOnClickListener(this);

        if (errorOverlay != null) {
            // Tap anywhere to close the popup.
            errorOverlay.setOnClickListener(v -> hideErrorPopup());
        }
    }

    private void refreshHeader() {
        // A missing cart shows a total of 0.0 instead of failing.
        double total = State.Instance.shoppingCart == null ? 0.0 : State.Instance.shoppingCart.netValue;
        tvTotal.setText(Util.getPriceString(total));
    }

    /**
     * Both loads start at once. Each may finish synchronously from cached State or later through a
     * callback.
     */
    private void loadPrerequisites() {
        ensurePreparationZonesLoaded();
        ensurePaymentTypesLoaded();
    }

    /**
     * Cached zones skip the request. Otherwise the request needs the store id, so a missing store
     * stops here with a blocking error and zonesLoaded stays false.
     */
    private void ensurePreparationZonesLoaded() {
        if (State.Instance.preparationZones != null && !State.Instance.preparationZones.isEmpty()) {
            zonesLoaded = true;
            resolvePrinterIpOrFail();
            maybeEnableButtons();
            return;
        }

        if (State.Instance.store == null) {
            showBlockingError(getString(R.string.GeneralError), getString(R.string.SelfOrderErrorStoreNotLoaded));
            return;
        }

        State.Instance.loadPreparationZones(this, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                zonesLoaded = true;
                resolvePrinterIpOrFail();
                maybeEnableButtons();
            }

            @Override
            public void onError(String errorMessage) {
                showBlockingError(getString(R.string.GeneralError), errorMessage == null ? getString(R.string.ErrorDefaultMessage) : errorMessage);
            }
        }, State.Instance.store.StoreId);
    }

    /**
     * Loaded types are appended to State.Instance.payments, which getPaymentTypeFromTicket later
     * scans. An error leaves paymentsLoaded false, so the buttons stay disabled.
     */
    private void ensurePaymentTypesLoaded() {
        if (State.Instance.payments != null && !State.Instance.payments.isEmpty()) {
            paymentsLoaded = true;
            maybeEnableButtons();
            return;
        }

        State.Instance.loadPaymentTypes(this, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                List<PaymentType> list = (List<PaymentType>) result;
                State.Instance.payments.addAll(list);
                paymentsLoaded = true;
                maybeEnableButtons();
            }

            @Override
            public void onError(String errorMessage) {
                showBlockingError(getString(R.string.GeneralError), errorMessage == null ? getString(R.string.ErrorDefaultMessage) : errorMessage);
            }
        });
    }

    /**
     * Takes the NonFiscalPrinterIp of the first zone whose name matches "SelfOrder" in any letter
     * case, skipping null zones and names. No match, or an address that is blank after trimming,
     * shows a blocking error.
     */
    private void resolvePrinterIpOrFail() {
        printerIp = null;
        if (State.Instance.preparationZones != null) {
            for (PreparationZone zone : State.Instance.preparationZones) {
                if (zone == null || zone.Name == null) continue;

                // Use ONLY the SelfOrder preparation zone for printing
                if (zone.Name.equalsIgnoreCase(SELF_ORDER_ZONE_NAME)) {
                    printerIp = zone.NonFiscalPrinterIp;
                    break;
                }
            }
        }

        if (printerIp == null || printerIp.trim().isEmpty()) {
            showBlockingError(getString(R.string.GeneralError), getString(R.string.SelfOrderErrorPrinterNotConfigured));
        }
    }

    /**
     * Runs after each load. It returns until both flags are set, then enables the buttons only
     * when resolvePrinterIpOrFail found an address. For example, if the zones are cached but the
     * payment types are still loading, the first call returns early and the payment callback later
     * enables everything.
     */
    private void maybeEnableButtons() {
        if (!zonesLoaded || !paymentsLoaded) return;

        // If validation blocks you, keep buttons disabled (but do not close).
        if (printerIp == null || printerIp.trim().isEmpty()) {
            setButtonsEnabled(false);
            return;
        }

        setButtonsEnabled(true);
        setStatus(null);
        hideErrorPopup();
    }

    /**
     * Turns every button on or off at once, Cancel included. Disabled buttons are drawn at 0.6
     * alpha so the change is visible on the kiosk.
     */
    private void setButtonsEnabled(boolean enabled) {
        btCard.setEnabled(enabled);
        btCash.setEnabled(enabled);

        if (btCancel != null) {
            btCancel.setEnabled(enabled);
            btCancel.setAlpha(enabled ? 1f : 0.6f);
        }

        if (btReceiptPrint != null) {
            btReceiptPrint.setEnabled(enabled);
            btReceiptPrint.setAlpha(enabled ? 1f : 0.6f);
        }
        if (btReceiptEmail != null) {
            btReceiptEmail.setEnabled(enabled);
            btReceiptEmail.setAlpha(enabled ? 1f : 0.6f);
        }
        if (btEmailContinue != null) {
            btEmailContinue.setEnabled(enabled);
            btEmailContinue.setAlpha(enabled ? 1f : 0.6f);
        }
        if (btEmailBack != null) {
            btEmailBack.setEnabled(enabled);
            btEmailBack.setAlpha(enabled ? 1f : 0.6f);
        }

        btCard.setAlpha(enabled ? 1f : 0.6f);
        btCash.setAlpha(enabled ? 1f : 0.6f);
    }

    /**
     * Passing false does not just hide the waiting panel: it shows the selection panel again, and
     * both receipt panels are always hidden.
     */
    private void showWaitingState(boolean show) {
        if (layoutSelection != null) layoutSelection.setVisibility(show ? View.GONE : View.VISIBLE);
        if (layoutWaiting != null) layoutWaiting.setVisibility(show ? View.VISIBLE : View.GONE);

        if (layoutReceiptDelivery != null) layoutReceiptDelivery.setVisibility(View.GONE);
        if (layoutReceiptEmail != null) layoutReceiptEmail.setVisibility(View.GONE);
    }

    /**
     * Shown only after a successful card payment and a printed ticket, and only when e-receipts
     * are allowed.
     */
    private void showReceiptDeliveryUi() {
        if (layoutSelection != null) layoutSelection.setVisibility(View.GONE);
        if (layoutWaiting != null) layoutWaiting.setVisibility(View.GONE);

        if (layoutReceiptDelivery != null) layoutReceiptDelivery.setVisibility(View.VISIBLE);
        if (layoutReceiptEmail != null) layoutReceiptEmail.setVisibility(View.GONE);

        if (btReceiptEmail != null) {
            btReceiptEmail.setVisibility(View.VISIBLE);
        }
    }

    private void showReceiptEmailUi() {
        if (layoutSelection != null) layoutSelection.setVisibility(View.GONE);
        if (layoutWaiting != null) layoutWaiting.setVisibility(View.GONE);
        if (layoutReceiptDelivery != null) layoutReceiptDelivery.setVisibility(View.GONE);
        if (layoutReceiptEmail != null) layoutReceiptEmail.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false whenever building the printer object or reading the flag throws, so an error
     * is treated as "e-receipts off".
     */
    private boolean isAllowEReceiptSafe() {
        try {
            EpsonFiscalPrinter printer = new EpsonFiscalPrinter();
            return printer.isAllowEReceipt();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Blocks the flow without leaving it. Because Cancel is disabled too, the user sees the popup
     * but cannot cancel.
     */
    private void showBlockingError(String title, String message) {
        // Do not close the activity. Disable buttons and show the popup.
        setButtonsEnabled(false);
        showErrorPopup(title, message);
    }

    private void setStatus(String status) {
        // Null clears the status line.
        tvStatus.setText(status == null ? "" : status);
    }

    private void showErrorPopup(String title, String message) {
        if (errorOverlay != null) errorOverlay.setVisibility(View.VISIBLE);
        if (tvErrorTitle != null) tvErrorTitle.setText(title == null ? "" : title);
        if (tvErrorMessage != null) tvErrorMessage.setText(message == null ? "" : message);
    }

    private void hideErrorPopup() {
        if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
    }

    private void showPaymentFailedPopup() {
        showErrorPopup(getString(R.string.SelfOrderPaymentFailedTitle), getString(R.string.SelfOrderPaymentFailedMessage));
    }

    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        // Example: an accepted click at 1000 ms and another at 1300 ms gives 300 < 450, so the
        // second is ignored. A click at 1500 ms still passes, because the time is measured from
        // 1000 ms.
        if (now - lastClickTime < CLICK_DEBOUNCE_MS) return;
        lastClickTime = now;

        if (view == btCancel) {
            // Finishes with RESULT_CANCELED and no data; nothing set in State so far is rolled
            // back.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (view == btCash) {
            onCashPending();
            return;
        }
        if (view == btCard) {
            onPayByCard();
            return;
        }

        if (view == btReceiptPrint) {
            // Paper receipt only, no e-receipt.
            State.Instance.contactEmail = null;
            State.Instance.enableEreceiptDigitalOnly = false;
            finishWithMode(PAYMENT_MODE_CARD);
            return;
        }

        if (view == btReceiptEmail) {
            hideErrorPopup();
            showReceiptEmailUi();
            return;
        }

        if (view == btEmailBack) {
            hideErrorPopup();
            showReceiptDeliveryUi();
            return;
        }

        if (view == btEmailContinue) {
            onEmailContinue();
            return;
        }
    }

    /**
     * Last step of the email receipt choice. A valid address is stored in State with the
     * digital-only flag set, and then the activity finishes in card mode.
     */
    private void onEmailContinue() {
        String email = etReceiptEmail == null ? null : etReceiptEmail.getText().toString();
        email = email == null ? "" : email.trim();

        if (email.isEmpty() || !email.contains("@") || !email.contains(".")) {
            showErrorPopup(getString(R.string.GeneralError), getString(R.string.SelfOrderReceiptEmailInvalid));
            return;
        }

        State.Instance.contactEmail = email;
        State.Instance.enableEreceiptDigitalOnly = true;

        finishWithMode(PAYMENT_MODE_CARD);
    }

    /**
     * Cash is not charged here. Any earlier payment data is cleared so the cart carries no
     * payment, then the ticket is printed and the activity returns in cash-pending mode.
     */
    private void onCashPending() {
        if (State.Instance.shoppingCart == null) {
            showBlockingError(getString(R.string.GeneralError), getString(R.string.SelfOrderErrorCartNotLoaded));
            return;
        }

        // Puts the selection panel back in case a card attempt had left the waiting panel showing;
        // the buttons stay disabled while printing.
        showWaitingState(false);
        setButtonsEnabled(false);
        setStatus(getString(R.string.SelfOrderStatusPrintingTicket));

        // Clear any previous payments - cash is Cash on Delivery (no payment registration)
        if (State.Instance.shoppingCart.payments != null) {
            State.Instance.shoppingCart.payments.clear();
        }
        // totalPaid and change are set to null, not zero, so the cart shows no payment at all.
        State.Instance.shoppingCart.totalPaid = null;
        State.Instance.shoppingCart.change = null;

        // Create the fictive table, print the Self Order non-fiscal ticket (no payment method), then finish.
        printTicketAndFinish(PAYMENT_MODE_CASH_PENDING);
    }

    /**
     * Checks that a cart exists and has a positive net value, switches to the waiting panel, then
     * starts the payment on one of two paths.
     */
    private void onPayByCard() {
        if (State.Instance.shoppingCart == null) {
            showBlockingError(getString(R.string.GeneralError), getString(R.string.SelfOrderErrorCartNotLoaded));
            return;
        }

        double total = State.Instance.shoppingCart.netValue;
        // A total of 0.0 or less is refused before any terminal call, for example a cart whose
        // discounts bring it to zero.
        if (total <= 0.0) {
            showBlockingError(getString(R.string.GeneralError), getString(R.string.SelfOrderErrorInvalidTotalAmount));
            return;
        }

        setButtonsEnabled(false);
        setStatus(null);
        hideErrorPopup();
        showWaitingState(true);

        // On this device type the payment runs in another app. The reply comes back later as a URI
        // Intent through onNewIntent or onCreate, so nothing more happens here.
        if (State.Instance.isPAXDevice) {
            State.Instance.startPaxElectronicPaymentIntent(this, total);
            return;
        }

        // Any other device talks to the terminal through TransactionHandler using the configured
        // port. The callbacks may arrive off the main thread, which is why each one hops to the UI
        // thread.
        TransactionHandler.Instance.sendElectronicPayment(
                this,
                total,
                null,
                Settings.Instance.terminalPort,
                null,
                false,
                new OnRequestListener() {
                    @Override
                    public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                        ElectronicPaymentResponse response = (ElectronicPaymentResponse) result;
                        runOnUiThread(() -> handleElectronicPaymentResponse(response));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        runOnUiThread(() -> {
                            // On a failure the user goes back to the selection panel with the
                            // buttons enabled and can try again.
                            showWaitingState(false);
                            setStatus(getString(R.string.SelfOrderPaymentFailedTitle));
                            showPaymentFailedPopup();
                            setButtonsEnabled(true);
                        });
                    }
                }
        );
    }

    /**
     * Reacts only to URIs with the payment host and a non-empty "result" query parameter. A result
     * containing "DECLINED" or "NOT_DEFINED" anywhere counts as a failure; any other value is
     * treated as a completed transaction and its details are read from an extra.
     */
    private void handlePaymentIntent(Intent intent) {
        if (intent == null || intent.getData() == null || intent.getData().getHost() == null) return;
        if (!PAYMENT_HOST.equals(intent.getData().getHost())) return;

        Uri paymentUri = intent.getData();
        // Example: a URI with host "paymentresult" and query result=TX_DECLINED matches the
        // "DECLINED" check and is handled as a failure.
        String result = paymentUri.getQueryParameter("result");

        if (result == null || result.isEmpty()) return;

        if (result.contains("DECLINED") || result.contains("NOT_DEFINED")) {
            runOnUiThread(() -> {
                showWaitingState(false);
                setStatus(getString(R.string.SelfOrderPaymentFailedTitle));
                setButtonsEnabled(true);
                showPaymentFailedPopup();
            });
            return;
        } else {
            // Resolve PAX extended payload
            PAXPaymentResponse payment = new PAXPaymentResponse();

            // Without extras, or if reading or parsing fails, the default empty PAXPaymentResponse
            // is mapped as it is, and IsTransactionOK on the mapped result decides the outcome.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Uri extendedUri = extras.getParcelable("extendedUri");

                byte[] bytes = null;
                if (extendedUri != null) {
                    // Reads the whole content URI in 4096-byte chunks. Both the descriptor and the
                    // stream are closed by try-with-resources, and IO or permission errors are
                    // swallowed.
                    try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(extendedUri, "r")) {
                        try (FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor())) {
                            ByteArrayOutputStream payload = new ByteArrayOutputStream();
                            byte[] chunk = new byte[4096];
                            for (int read; (read = inputStream.read(chunk)) != -1; ) {
                                payload.write(chunk, 0, read);
                            }
                            // An empty payload leaves bytes null, so no parse is attempted.
                            if (payload.size() > 0) {
                                bytes = payload.toByteArray();
                            }
                        }
                    } catch (IOException | SecurityException ignored) {
                    }
                }

                if (bytes != null) {
                    try {
                        // The bytes are first parsed into a JSONObject so that malformed text
                        // fails with JSONException here, which leaves payment at its default,
                        // before the text is passed to Parser.
                        String jstring = new String(bytes);
                        JSONObject jobject = new JSONObject(jstring);
                        payment = new Parser<PAXPaymentResponse>().parse(jobject.toString(), PAXPaymentResponse.class);
                    } catch (JSONException ignored) {
                    }
                }
            }

            // Turns the external app's response into the same ElectronicPaymentResponse used by
            // the TransactionHandler path, so both paths share one handler.
            ElectronicPaymentResponse mapped = payment.mapPaxResponseToPaymentResponse(payment);
            handleElectronicPaymentResponse(mapped);
            return;
        }
    }

    /**
     * Always leaves the waiting panel. A null or failed response re-enables the buttons and shows
     * the failure popup. Success replaces the cart's payments with one card payment for the full
     * net value, then moves on to printing.
     */
    private void handleElectronicPaymentResponse(ElectronicPaymentResponse paymentResponse) {
        showWaitingState(false);

        if (paymentResponse == null) {
            setStatus(getString(R.string.SelfOrderPaymentFailedTitle));
            setButtonsEnabled(true);
            showPaymentFailedPopup();
            return;
        }

        if (!paymentResponse.IsTransactionOK) {
            setStatus(getString(R.string.SelfOrderPaymentFailedTitle));
            setButtonsEnabled(true);
            showPaymentFailedPopup();
            return;
        }

        Payment payment = new Payment();

        // Starts from the EP1 type. If that lookup returns null, the name falls back to "Card" and
        // the id stays null.
        PaymentType elect = PaymentType.getPaymentType(PaymentType.PaymentTypeString.EP1);
        payment.PaymentType = elect;
        payment.PaymentTypeId = elect == null ? null : elect.PosPaymentTypeId;
        payment.Name = elect == null ? "Card" : elect.Name;
        // Always the full net value of the cart, since only one payment is ever recorded.
        payment.Amount = State.Instance.shoppingCart.netValue;
        payment.OperationType = "ADD";
        payment.STAN = paymentResponse.Stan;
        payment.PAN = paymentResponse.Pan;
        payment.Ticket = paymentResponse.Ticket;
        payment.TerminalId = paymentResponse.TerminalId;

        // Only the card types checked here change the payment type. "DebitCard" or "BancomatCard"
        // look up DC1, while "CreditCard" with a ticket tries to match a brand in the ticket text;
        // any other value keeps EP1.
        PaymentType paymentType = null;
        if (paymentResponse.CardType != null) {
            if (paymentResponse.CardType.equals("DebitCard") || paymentResponse.CardType.equals("BancomatCard")) {
                paymentType = PaymentType.getPaymentType(PaymentType.PaymentTypeString.DC1);
            } else if (paymentResponse.CardType.equals("CreditCard") && paymentResponse.Ticket != null) {
                paymentType = getPaymentTypeFromTicket(paymentResponse.Ticket);
            }
        }

        if (paymentType != null) {
            payment.PaymentType = paymentType;
            payment.PaymentTypeId = paymentType.PosPaymentTypeId;
            payment.Name = paymentType.Name;
        }

        // With no type resolved, a local EP1 "Card" type in the EFT category is built;
        // PaymentTypeId stays null in that case. A resolved type without a category gets EFT as
        // well.
        if (payment.PaymentType == null) {
            PaymentType pt = new PaymentType();
            pt.Code = PaymentType.PaymentTypeString.EP1;
            pt.Name = "Card";
            pt.CategoryCode = PaymentType.PaymentCategory.EFT;
            payment.PaymentType = pt;
        } else {
            if (payment.PaymentType.CategoryCode == null || payment.PaymentType.CategoryCode.isEmpty()) {
                payment.PaymentType.CategoryCode = PaymentType.PaymentCategory.EFT;
            }
        }

        // Clears before adding so that repeated attempts never leave more than one payment. If the
        // list is null, no payment is stored, but totalPaid is still set.
        if (State.Instance.shoppingCart.payments != null) {
            State.Instance.shoppingCart.payments.clear();
            State.Instance.shoppingCart.payments.add(payment);
        }
        State.Instance.shoppingCart.totalPaid = payment.Amount;
        // A card pays the exact amount, so change is 0.0.
        State.Instance.shoppingCart.change = 0.0;
        // Keeps a payment method chosen earlier and only fills in UNIQUE_ACCOUNT when none is set.
        if (State.Instance.shoppingCart.paymentMethod == null) {
            State.Instance.shoppingCart.paymentMethod = ShoppingCart.PayMethod.UNIQUE_ACCOUNT;
        }

        setStatus(getString(R.string.SelfOrderStatusPrintingTicket));

        // Print ticket first, then ask delivery (only if allowEReceipt is enabled)
        printTicketThenShowReceiptDelivery();
    }

    /**
     * Scans the ticket line by line and, within each line, the loaded payment types in list order.
     * The first type whose Code starts with "CC0" and whose Name appears in the line, ignoring
     * case, wins. Example: a line "GOLD CARD 1234" matches a type named "Gold" with a code
     * starting "CC0".
     */
    private PaymentType getPaymentTypeFromTicket(String ticket) {
        if (ticket != null) {
            // Lines are split on CRLF only; a ticket without CRLF is scanned as one line.
            String[] lines = ticket.split("\r\n");
            for (String line : lines) {
                for (PaymentType paymentType : State.Instance.payments) {
                    if (paymentType.Code != null && paymentType.Code.startsWith("CC0")
                            && line.toUpperCase().contains(paymentType.Name.toUpperCase())) {
                        return paymentType;
                    }
                }
            }
        }
        // No match falls back to the CC1 type, or to a locally built "Credit Card" EFT type when
        // CC1 is not loaded.
        PaymentType pt = PaymentType.getPaymentType(PaymentType.PaymentTypeString.CC1);
        if (pt == null) {
            pt = new PaymentType();
            pt.Code = PaymentType.PaymentTypeString.CC1;
            pt.Name = "Credit Card";
            pt.CategoryCode = PaymentType.PaymentCategory.EFT;
        }
        return pt;
    }

    // ------------------------------------------------------------------
    // Printing + creating fictive table
    // ------------------------------------------------------------------

    private void printTicketAndFinish(String paymentMode) {
        // 1) Create the fictive table (if not already set)
        ensureFictiveTable(new EnsureTableListener() {
            @Override
            public void onReady() {
                // Redraws the total once the table step is done, since that step may have run
                // network requests meanwhile.
                refreshHeader();

                // 2) Print ticket
                String tableName = State.Instance.currentDiningTable == null ? "" : State.Instance.currentDiningTable.Name;
                // Prints the cart items under the table name, which is the order number. An empty
                // name is used only if no table was set.
                EpsonFiscalPrinter printer = new EpsonFiscalPrinter();
                printer.printSelfOrderNonFiscalTicket(SelfOrderPaymentActivity.this, tableName, State.Instance.shoppingCart.cartItems, new OnPrintListener() {
                    @Override
                    public void onSuccess() {
                        // For cash, a successful print ends the activity at once with no receipt
                        // choice.
                        finishWithMode(paymentMode);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Printing failed: do not silently continue.
                        runOnUiThread(() -> {
                            setStatus(errorMessage == null ? getString(R.string.SelfOrderStatusPrintError) : errorMessage);
                            // A failed print is fatal: the error screen opens and this activity
                            // finishes without setResult, so the caller receives RESULT_CANCELED.
                            KioskFatalErrorActivity.start(
                                    SelfOrderPaymentActivity.this,
                                    getString(R.string.SelfOrderFatalTitle),
                                    getString(R.string.SelfOrderErrorCouldNotPrintTicket)
                            );
                            finish();
                        });
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                // Table creation failed: do not silently continue.
                runOnUiThread(() -> {
                    setStatus(errorMessage == null ? getString(R.string.ErrorDefaultMessage) : errorMessage);
                    // Table creation errors take the same fatal route, showing the original error
                    // message when there is one.
                    KioskFatalErrorActivity.start(
                            SelfOrderPaymentActivity.this,
                            getString(R.string.SelfOrderFatalTitle),
                            errorMessage == null ? getString(R.string.ErrorDefaultMessage) : errorMessage
                    );
                    finish();
                });
            }
        });
    }

    /**
     * Card variant of printTicketAndFinish. It uses the same table and ticket steps, but on
     * success it either asks how to deliver the receipt or finishes with a paper receipt.
     */
    private void printTicketThenShowReceiptDelivery() {
        ensureFictiveTable(new EnsureTableListener() {
            @Override
            public void onReady() {
                refreshHeader();

                String tableName = State.Instance.currentDiningTable == null ? "" : State.Instance.currentDiningTable.Name;
                EpsonFiscalPrinter printer = new EpsonFiscalPrinter();
                printer.printSelfOrderNonFiscalTicket(SelfOrderPaymentActivity.this, tableName, State.Instance.shoppingCart.cartItems, new OnPrintListener() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> {
                            hideErrorPopup();
                            setStatus(null);
                            // The buttons are enabled again so the receipt delivery buttons
                            // respond.
                            setButtonsEnabled(true);

                            // Only show delivery options if allowEReceipt is enabled.
                            if (isAllowEReceiptSafe()) {
                                showReceiptDeliveryUi();
                            } else {
                                // E-RECEIPT not enabled: default Ticket, finish now.
                                State.Instance.contactEmail = null;
                                // Without e-receipts the choice is made for the user: no email and
                                // no digital-only flag, so a paper receipt is implied.
                                State.Instance.enableEreceiptDigitalOnly = false;
                                finishWithMode(PAYMENT_MODE_CARD);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        runOnUiThread(() -> {
                            setStatus(errorMessage == null ? getString(R.string.SelfOrderStatusPrintError) : errorMessage);
                            // The payment has already been recorded in the cart at this point, but
                            // a print failure still ends on the fatal screen.
                            KioskFatalErrorActivity.start(
                                    SelfOrderPaymentActivity.this,
                                    getString(R.string.SelfOrderFatalTitle),
                                    getString(R.string.SelfOrderErrorCouldNotPrintTicket)
                            );
                            finish();
                        });
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    setStatus(errorMessage == null ? getString(R.string.ErrorDefaultMessage) : errorMessage);
                    KioskFatalErrorActivity.start(
                            SelfOrderPaymentActivity.this,
                            getString(R.string.SelfOrderFatalTitle),
                            errorMessage == null ? getString(R.string.ErrorDefaultMessage) : errorMessage
                    );
                    finish();
                });
            }
        });
    }

    /**
     * Always returns RESULT_OK. The table extras are added only when State holds a current table,
     * which is true after every successful ensureFictiveTable.
     */
    private void finishWithMode(String paymentMode) {
        Intent data = new Intent();
        data.putExtra(EXTRA_PAYMENT_MODE, paymentMode);
        if (State.Instance.currentDiningTable != null) {
            data.putExtra(EXTRA_TABLE_ID, State.Instance.currentDiningTable.DiningTableId);
            data.putExtra(EXTRA_TABLE_NAME, State.Instance.currentDiningTable.Name);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    // ------------------------------------------------------------------
    // Fictive table creation
    // ------------------------------------------------------------------

    private interface EnsureTableListener {
        /**
         * Called once a table is set in State.Instance.currentDiningTable.
         */
        void onReady();

        /**
         * Called with a message that callers show as it is; no table is stored in that case.
         */
        void onError(String errorMessage);
    }

    /**
     * Reuses the current table if there is one. Otherwise it reloads the store's tables, collects
     * the numbers in use, asks the backend for the next "SelfOrder" progressive, wraps it into
     * 0..100, steps to the first free number and saves a table for it. The cached branch calls
     * back synchronously; the others call back from request callbacks.
     */
    private void ensureFictiveTable(EnsureTableListener listener) {
        if (listener == null) return;

        if (State.Instance.currentDiningTable != null) {
            listener.onReady();
            return;
        }

        if (State.Instance.store == null) {
            listener.onError(getString(R.string.SelfOrderErrorStoreNotLoaded));
            return;
        }

        if (State.Instance.shoppingCart == null) {
            listener.onError(getString(R.string.ErrorDefaultMessage));
            return;
        }

        // Buttons are disabled during the requests, so no second order can start while one is
        // being created.
        setStatus(getString(R.string.SelfOrderCreatingOrder));
        setButtonsEnabled(false);

        // Reload tables to avoid race conditions + compute number based on used tables
        State.Instance.loadDiningTables(this, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                // Ensure next progressive (via API) and still wrap locally to 0..100 if needed
                final Set<Integer> used = collectUsedSelfOrderNumbers();
                // The used set is computed before this request and captured, so it reflects the
                // table list just reloaded.
                State.Instance.getNextProgressive(SelfOrderPaymentActivity.this, "SelfOrder", new OnRequestListener() {
                    @Override
                    public void onSuccessfulResponse(Object res, State.RequestType rt) {
                        try {
                            // If the response is not a DefaultResult, the search starts from 0.
                            int p = 0;
                            if (res instanceof DefaultResult) {
                                // ResultCode is mapped into 0..100 even when negative. For
                                // example, 205 gives 205 % 101 = 3, and -5 gives (-5 + 101) % 101
                                // = 96.
                                int code = ((DefaultResult) res).ResultCode;
                                // prefer backend progressive, but wrap to requested range
                                p = ((code % 101) + 101) % 101;
                            }
                            // Any exception, including a full range from pickAvailableOrderNumber,
                            // is reported through listener.onError with its message.
                            int next = pickAvailableOrderNumber(p, used);
                            createFictiveTable(next, listener);
                        } catch (Exception ex) {
                            listener.onError(ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        listener.onError(message == null ? getString(R.string.ErrorDefaultMessage) : message);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                listener.onError(errorMessage == null ? getString(R.string.ErrorDefaultMessage) : errorMessage);
            }
        }, State.Instance.store.StoreId);
    }

    /**
     * Gathers the numbers 0..100 held by self-order tables that are still in use. A missing table
     * list gives an empty set, so every number counts as free.
     */
    private Set<Integer> collectUsedSelfOrderNumbers() {
        Set<Integer> used = new HashSet<>();
        if (State.Instance.diningTables == null) return used;

        for (DiningTable t : State.Instance.diningTables) {
            if (t == null) continue;
            // Only tables with a negative location id are counted, which is how createFictiveTable
            // stores them.
            if (t.DiningTableLocationId >= 0) continue; // only fictive/self-order range
            if (t.Name == null) continue;

            // A table counts as in use if it is occupied, has a non-zero total, has non-blank
            // products, or has non-blank notes other than "CANCELLED". A table whose only data is
            // the note "cancelled" is therefore reusable.
            boolean consider = t.IsOccupied
                    || (t.TotalPrice != 0.0)
                    || (t.ProductsJson != null && !t.ProductsJson.trim().isEmpty())
                    || (t.Notes != null && !t.Notes.trim().isEmpty() && !"CANCELLED".equalsIgnoreCase(t.Notes.trim()));

            if (!consider) continue;

            try {
                // Names that are not integers, or that fall outside 0..100, are skipped.
                int n = Integer.parseInt(t.Name.trim());
                if (n >= 0 && n <= 100) used.add(n);
            } catch (Exception ignored) {
            }
        }

        return used;
    }

    /**
     * Walks the 101 numbers circularly from the start value and returns the first one not in used.
     * Example: start 99 with used {99, 100, 0} checks 99, 100 and 0, then returns 1. A null set
     * returns the start value itself.
     */
    private int pickAvailableOrderNumber(int startNumber, Set<Integer> used) {
        int start = ((startNumber % 101) + 101) % 101;
        for (int i = 0; i < 101; i++) {
            int cand = (start + i) % 101;
            if (used == null || !used.contains(cand)) return cand;
        }
        // Reached only when all 101 numbers are in use.
        throw new IllegalStateException("No available order numbers (0-100)");
    }

    /**
     * Builds a table named after the order number and linked to the current cart, then saves it
     * through State.updateDiningTable. On success the saved table becomes the current table for
     * this order.
     */
    private void createFictiveTable(int tableNumber, EnsureTableListener listener) {
        // Create a "fictive" table for the self order.
        DiningTable diningTable = new DiningTable();
        // Ids follow the order number, so number 7 gives id 10007 and the range is 10000..10100.
        diningTable.DiningTableId = 10000 + tableNumber;
        diningTable.IsFictional = true;

        // The table name is the progressive order number
        diningTable.Name = String.valueOf(tableNumber);

        diningTable.OrderType = orderType;
        diningTable.DiningTableLocationId = -1; // <0 -> no map position
        diningTable.IsOccupied = false; // << NOT occupied
        diningTable.OrderStartTime = null;
        // Callers have already checked that the store is not null.
        diningTable.StoreId = State.Instance.store.StoreId;
        diningTable.ShoppingCart = State.Instance.shoppingCart;

        State.Instance.updateDiningTable(this, diningTable, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object result, State.RequestType requestType) {
                // Falls back to the locally built table when the response is not a DiningTable, so
                // the result extras always have an id and name.
                DiningTable updatedDiningTable = diningTable;
                if (result instanceof DiningTable) {
                    updatedDiningTable = (DiningTable) result;
                }

                State.Instance.currentDiningTable = updatedDiningTable;
                if (State.Instance.shoppingCart != null) {
                    // Links the cart to the saved table's id, which may differ from the 10000+
                    // value if the backend assigned another.
                    State.Instance.shoppingCart.diningTableId = updatedDiningTable.DiningTableId;
                }
                listener.onReady();
            }

            @Override
            public void onError(String errorMessage) {
                listener.onError(errorMessage == null ? getString(R.string.ErrorDefaultMessage) : errorMessage);
            }
        });
    }
}
