package com.example.bbc.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.dataModels.PreparationZone;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.ipos.selforder.SelfOrderPaymentActivity;
import com.example.bbc.ipos.standalone.KioskFatalErrorActivity;
import com.example.bbc.modules.State;
import com.example.bbc.stubs.PaymentTerminalStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** The self-order payment screen, from a cart of several items. */
public class SelfOrderPaymentTest extends AppTestBase {
    /**
     * Kept so that tests can deliver new intents to the running screen.
     */
    private ActivityController<SelfOrderPaymentActivity> controller;
    private SelfOrderPaymentActivity activity;
    /**
     * Null unless a test calls startTerminal; stopTerminal then has nothing to stop.
     */
    private PaymentTerminalStub terminal;

    @Before
    public void loadStoreAndCart() {
        // The store and the cart are in State before start(), so the screen finds them when it is
        // created.
        loadStore();
        State.Instance.shoppingCart = cart();
    }

    /**
     * Two items, each 2 × 5.25 = 10.50, so 21.00 in all; netValue is set by hand to that same
     * 21.0, which tvTotal and paidType check.
     */
    private static ShoppingCart cart() {
        ShoppingCart cart = new ShoppingCart();
        for (String name : List.of("Burger", "Fries")) {
            ShoppingCart.CartItem item = new ShoppingCart.CartItem();
            item.name = name;
            item.quantity = 2;
            item.price = 5.25;
            cart.cartItems.add(item);
        }
        cart.netValue = 21.0;
        return cart;
    }

    private void start() {
        controller = Robolectric.buildActivity(SelfOrderPaymentActivity.class).setup();
        activity = controller.get();
        // Ready means either the cash button is enabled or the error overlay shows; tests that
        // expect an error on start rely on the second case.
        waitFor(() -> view(R.id.btPayCash).isEnabled() || view(R.id.errorOverlay).getVisibility() == View.VISIBLE);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps after the screen's click debounce (on the wall clock) has passed. */
    private void tap(int id) throws InterruptedException {
        // A real sleep is needed because the looper's idleFor does not move the wall clock.
        Thread.sleep(500);
        view(id).performClick();
    }

    private void startTerminal(String cardType, String circuit) throws Exception {
        // Stops any terminal left by an earlier case of a loop before starting a new one.
        stopTerminal();
        // The same terminal is used where the total is 21 and approved and where it is raised to
        // 80 and declined.
        terminal = new PaymentTerminalStub(50.0, cardType, circuit);
        // The terminal is reached on the loopback address at its own port, and both values are
        // committed before start().
        preferences().putString("terminalIp_preference", "127.0.0.1").putInt("terminalPort_preference", terminal.port()).commit();
    }

    @After
    public void stopTerminal() {
        if (terminal != null) terminal.stop();
    }

    /**
     * Checks RESULT_OK, the payment mode extra, that the table id in the result names a table
     * stored in the backend with the same name and a negative location id, and that the last
     * printed ticket shows that order with both items.
     */
    private void assertFinishedWith(String paymentMode) {
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(paymentMode, result.getStringExtra(SelfOrderPaymentActivity.EXTRA_PAYMENT_MODE));
        // If the id extra is missing, the default 0 is looked up; the check on the next line then
        // fails.
        DiningTable table = backend.table(result.getIntExtra(SelfOrderPaymentActivity.EXTRA_TABLE_ID, 0));
        assertEquals(table.Name, result.getStringExtra(SelfOrderPaymentActivity.EXTRA_TABLE_NAME));
        assertTrue(table.DiningTableLocationId < 0);
        // Only the last ticket is read, so tickets from earlier cases in a loop do not count.
        String ticket = printer.printed.get(printer.printed.size() - 1);
        assertTrue(ticket, ticket.contains("ORDER " + table.Name) && ticket.contains("2 x Burger") && ticket.contains("2 x Fries"));
    }

    private String paidType() {
        // Requires exactly one payment, of 21.0 within 0.001, and gives back its payment type
        // code.
        List<com.example.bbc.dataModels.Payment> payments = State.Instance.shoppingCart.payments;
        assertEquals(1, payments.size());
        assertEquals(21.0, payments.get(0).Amount, 0.001);
        return payments.get(0).PaymentType.Code;
    }

    @Test
    public void cashCreatesTheNextFreeOrderNumberAndPrintsTheTicket() throws Exception {
        start();
        assertTrue(text(R.id.tvTotal).contains("21"));
        tap(R.id.btPayCash);
        assertFinishedWith(SelfOrderPaymentActivity.PAYMENT_MODE_CASH_PENDING);
        // The backend counter answers 1, which the seeded order "1" still holds.
        assertEquals("2", State.Instance.currentDiningTable.Name);
        assertEquals(10002, State.Instance.currentDiningTable.DiningTableId);
        assertTrue(State.Instance.shoppingCart.payments.isEmpty());
    }

    @Test
    public void approvedCardRegistersThePaymentTypeOfTheCard() throws Exception {
        // Each row holds the card type and circuit the terminal reports, then the payment type
        // code expected for them.
        String[][] cases = {{"DebitCard", "PagoBancomat", "DC1"}, {"BancomatCard", "PagoBancomat", "DC1"},
                {"CreditCard", "MASTERCARD", "CC02"}, {"CreditCard", "Diners Club", "CC1"}};
        for (String[] card : cases) {
            startTerminal(card[0], card[1]);
            // The previous case finished with a table and a paid cart in State, so both are reset
            // before the screen is started again.
            State.Instance.currentDiningTable = null;
            State.Instance.shoppingCart = cart();
            start();
            tap(R.id.btPayByCard);
            assertFinishedWith(SelfOrderPaymentActivity.PAYMENT_MODE_CARD);
            // The card type is the assertion message, so a failure names the case that broke.
            assertEquals(card[0], card[2], paidType());
        }
    }

    @Test
    public void cardWithEReceiptAsksPaperOrAValidEmail() throws Exception {
        startTerminal("CreditCard", "VISA");
        // With e-receipts allowed, a card payment leads to the receipt delivery choice instead of
        // finishing.
        preferences().putBoolean("allowEReceipt_preference", true).commit();
        start();
        tap(R.id.btPayByCard);
        waitFor(() -> view(R.id.layoutReceiptDelivery).getVisibility() == View.VISIBLE);
        // The payment is already on the cart while the delivery choice is still showing.
        assertEquals("CC01", paidType());

        tap(R.id.btReceiptEmail);
        ((EditText) view(R.id.etReceiptEmail)).setText("guest-at-example");
        tap(R.id.btEmailContinue);
        assertEquals(activity.getString(R.string.SelfOrderReceiptEmailInvalid), text(R.id.tvErrorMessage));
        assertFalse(activity.isFinishing());

        ((EditText) view(R.id.etReceiptEmail)).setText("guest@example.com");
        tap(R.id.btEmailContinue);
        assertFinishedWith(SelfOrderPaymentActivity.PAYMENT_MODE_CARD);
        assertEquals("guest@example.com", State.Instance.contactEmail);
        // A valid address is stored in State, and the digital-only e-receipt flag is set.
        assertTrue(State.Instance.enableEreceiptDigitalOnly);
    }

    @Test
    public void declinedCardAndZeroTotalAreRefused() throws Exception {
        startTerminal("CreditCard", "VISA");
        // The total is raised to 80 before start(), and the test expects the terminal to decline
        // it.
        State.Instance.shoppingCart.netValue = 80.0;
        start();
        tap(R.id.btPayByCard);
        waitFor(() -> view(R.id.errorOverlay).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.SelfOrderPaymentFailedTitle), text(R.id.tvErrorTitle));
        // After a decline, the pay button is enabled again so that the guest can retry, and no
        // payment is recorded.
        assertTrue(view(R.id.btPayByCard).isEnabled());
        assertTrue(State.Instance.shoppingCart.payments.isEmpty());

        State.Instance.shoppingCart.netValue = 0;
        // There is no wait after this tap, so the refusal of a zero total is expected on the click
        // itself; nothing is printed in either case.
        tap(R.id.btPayByCard);
        assertEquals(activity.getString(R.string.SelfOrderErrorInvalidTotalAmount), text(R.id.tvErrorMessage));
        assertTrue(printer.printed.isEmpty());
    }

    @Test
    public void paxDeviceHandsThePaymentToThePaxAppAndReadsItsAnswer() throws Exception {
        State.Instance.isPAXDevice = true;
        start();
        tap(R.id.btPayByCard);
        Uri request = shadowOf(activity).getNextStartedActivity().getData();
        // The amount is sent with two decimals, and the return URL's host is where the answer is
        // routed.
        assertEquals("21.00", request.getQueryParameter("amount"));
        assertEquals("paymentresult", Uri.parse(request.getQueryParameter("returnUrl")).getHost());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ipos://paymentresult?result=DECLINED")));
        // The DECLINED answer is checked with no wait, so it is expected to act as soon as the
        // intent is delivered.
        assertEquals(View.VISIBLE, view(R.id.errorOverlay).getVisibility());
        assertEquals(activity.getString(R.string.SelfOrderPaymentFailedTitle), text(R.id.tvErrorTitle));

        // The answer comes through a pipe whose writer is slower than the reader.
        File extended = new File(Files.createTempDirectory("pax").toFile(), "answer.json");
        // Needs the mkfifo command on the machine; the writer opens the pipe and writes only after
        // 300 ms, so the JSON reaches the reader late.
        new ProcessBuilder("mkfifo", extended.getPath()).start().waitFor();
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(extended)) {
                Thread.sleep(300);
                out.write(("{\"Result\":\"APPROVED\",\"TransactionNumber\":\"000042\",\"MaskedCardNumber\":\"****1111\","
                        + "\"CardType\":\"BancomatCard\",\"Receipt\":\"PAGOBANCOMAT\"}").getBytes());
            } catch (Exception e) {
                // Thrown on the writer thread, so it does not reach JUnit itself.
                throw new AssertionError(e);
            }
        }).start();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ipos://paymentresult?result=APPROVED"))
                .putExtra("extendedUri", Uri.fromFile(extended)));
        assertFinishedWith(SelfOrderPaymentActivity.PAYMENT_MODE_CARD);
        assertEquals("DC1", paidType());
        // The answer's TransactionNumber ends up as the payment's STAN.
        assertEquals("000042", State.Instance.shoppingCart.payments.get(0).STAN);
    }

    @Test
    public void missingSelfOrderPrinterBlocksTheButtonsUntilATapClosesThePopup() throws Exception {
        PreparationZone kitchen = new PreparationZone();
        kitchen.Name = "Kitchen";
        // The test expects the screen to report no self-order printer when this zone is the only
        // one in State.
        State.Instance.preparationZones.add(kitchen);
        start();
        assertEquals(View.VISIBLE, view(R.id.errorOverlay).getVisibility());
        assertEquals(activity.getString(R.string.SelfOrderErrorPrinterNotConfigured), text(R.id.tvErrorMessage));
        assertFalse(view(R.id.btPayCash).isEnabled() || view(R.id.btPayByCard).isEnabled());
        // A tap hides the overlay, but the pay buttons stay disabled.
        view(R.id.errorOverlay).performClick();
        assertEquals(View.GONE, view(R.id.errorOverlay).getVisibility());
        assertFalse(view(R.id.btPayCash).isEnabled());
    }

    @Test
    public void cancelGivesResultCanceled() throws Exception {
        start();
        tap(R.id.btCancelPayment);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancelling creates no table in State.
        assertNull(State.Instance.currentDiningTable);
    }

    @Test
    public void printerDownOpensTheFatalScreen() throws Exception {
        // With the printer down before start(), the ticket print after the cash tap fails; the
        // screen finishes and starts the fatal-error screen with an intent that is replayed here
        // to check its texts.
        printer.stop();
        start();
        tap(R.id.btPayCash);
        waitFor(activity::isFinishing);
        Intent fatal = shadowOf(activity).getNextStartedActivity();
        KioskFatalErrorActivity screen = Robolectric.buildActivity(KioskFatalErrorActivity.class, fatal).setup().get();
        assertEquals(activity.getString(R.string.SelfOrderFatalTitle), ((TextView) screen.findViewById(R.id.tvFatalTitle)).getText().toString());
        assertEquals(activity.getString(R.string.SelfOrderErrorCouldNotPrintTicket), ((TextView) screen.findViewById(R.id.tvFatalMessage)).getText().toString());
    }
}
