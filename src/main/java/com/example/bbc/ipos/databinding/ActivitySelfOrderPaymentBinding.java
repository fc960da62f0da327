/*
 * Binds the activity_self_order_payment layout to typed fields, so callers get each required view
 * without looking it up by id. The inflate overloads build the view tree and pass it to bind. bind
 * finds each of the eighteen required child views, stops at the first one that is missing, and
 * otherwise builds an instance that holds the views in public final fields. getRoot returns the
 * top-level view, which must be a FrameLayout.
 */
package com.example.bbc.ipos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.bbc.ipos.R;

public final class ActivitySelfOrderPaymentBinding implements ViewBinding {
  /**
   * Set from the view given to bind, cast to FrameLayout; a layout with a different root type
   * makes that cast throw ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btCancelPayment;

  @NonNull
  public final Button btEmailBack;

  @NonNull
  public final Button btEmailContinue;

  @NonNull
  public final Button btPayByCard;

  @NonNull
  public final Button btPayCash;

  @NonNull
  public final Button btReceiptEmail;

  @NonNull
  public final Button btReceiptPrint;

  @NonNull
  public final FrameLayout errorOverlay;

  @NonNull
  public final EditText etReceiptEmail;

  @NonNull
  public final LinearLayout layoutReceiptDelivery;

  @NonNull
  public final LinearLayout layoutReceiptEmail;

  @NonNull
  public final LinearLayout layoutSelection;

  @NonNull
  public final LinearLayout layoutWaiting;

  @NonNull
  public final LinearLayout receiptDeliveryFooter;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvErrorTitle;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTotal;

  /**
   * Private so that bind, after checking every view, is the only way to create an instance.
   */
  private ActivitySelfOrderPaymentBinding(@NonNull FrameLayout rootView,
      @NonNull Button btCancelPayment, @NonNull Button btEmailBack,
      @NonNull Button btEmailContinue, @NonNull Button btPayByCard, @NonNull Button btPayCash,
      @NonNull Button btReceiptEmail, @NonNull Button btReceiptPrint,
      @NonNull FrameLayout errorOverlay, @NonNull EditText etReceiptEmail,
      @NonNull LinearLayout layoutReceiptDelivery, @NonNull LinearLayout layoutReceiptEmail,
      @NonNull LinearLayout layoutSelection, @NonNull LinearLayout layoutWaiting,
      @NonNull LinearLayout receiptDeliveryFooter, @NonNull TextView tvErrorMessage,
      @NonNull TextView tvErrorTitle, @NonNull TextView tvStatus, @NonNull TextView tvTotal) {
    this.rootView = rootView;
    this.btCancelPayment = btCancelPayment;
    this.btEmailBack = btEmailBack;
    this.btEmailContinue = btEmailContinue;
    this.btPayByCard = btPayByCard;
    this.btPayCash = btPayCash;
    this.btReceiptEmail = btReceiptEmail;
    this.btReceiptPrint = btReceiptPrint;
    this.errorOverlay = errorOverlay;
    this.etReceiptEmail = etReceiptEmail;
    this.layoutReceiptDelivery = layoutReceiptDelivery;
    this.layoutReceiptEmail = layoutReceiptEmail;
    this.layoutSelection = layoutSelection;
    this.layoutWaiting = layoutWaiting;
    this.receiptDeliveryFooter = receiptDeliveryFooter;
    this.tvErrorMessage = tvErrorMessage;
    this.tvErrorTitle = tvErrorTitle;
    this.tvStatus = tvStatus;
    this.tvTotal = tvTotal;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelfOrderPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout_ attributes are not resolved against any
    // container and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelfOrderPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view by hand afterwards, so bind
    // receives the layout's own root and not the parent. Attaching requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_self_order_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelfOrderPaymentBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after a break it still names the view that was
    // not found.
    int id;
    // Any null lookup breaks out of this labelled block, skips the constructor and falls through
    // to the exception below. Lookups run in the listed order, so only the first missing view is
    // reported.
    missingId: {
      id = R.id.btCancelPayment;
      // findViewById searches rootView and all of its descendants and returns null when nothing
      // has that id.
      Button btCancelPayment = rootView.findViewById(id);
      if (btCancelPayment == null) {
        break missingId;
      }

      id = R.id.btEmailBack;
      Button btEmailBack = rootView.findViewById(id);
      if (btEmailBack == null) {
        break missingId;
      }

      id = R.id.btEmailContinue;
      Button btEmailContinue = rootView.findViewById(id);
      if (btEmailContinue == null) {
        break missingId;
      }

      id = R.id.btPayByCard;
      Button btPayByCard = rootView.findViewById(id);
      if (btPayByCard == null) {
        break missingId;
      }

      id = R.id.btPayCash;
      Button btPayCash = rootView.findViewById(id);
      if (btPayCash == null) {
        break missingId;
      }

      id = R.id.btReceiptEmail;
      Button btReceiptEmail = rootView.findViewById(id);
      if (btReceiptEmail == null) {
        break missingId;
      }

      id = R.id.btReceiptPrint;
      Button btReceiptPrint = rootView.findViewById(id);
      if (btReceiptPrint == null) {
        break missingId;
      }

      id = R.id.errorOverlay;
      FrameLayout errorOverlay = rootView.findViewById(id);
      if (errorOverlay == null) {
        break missingId;
      }

      id = R.id.etReceiptEmail;
      EditText etReceiptEmail = rootView.findViewById(id);
      if (etReceiptEmail == null) {
        break missingId;
      }

      id = R.id.layoutReceiptDelivery;
      LinearLayout layoutReceiptDelivery = rootView.findViewById(id);
      if (layoutReceiptDelivery == null) {
        break missingId;
      }

      id = R.id.layoutReceiptEmail;
      LinearLayout layoutReceiptEmail = rootView.findViewById(id);
      if (layoutReceiptEmail == null) {
        break missingId;
      }

      id = R.id.layoutSelection;
      LinearLayout layoutSelection = rootView.findViewById(id);
      if (layoutSelection == null) {
        break missingId;
      }

      id = R.id.layoutWaiting;
      LinearLayout layoutWaiting = rootView.findViewById(id);
      if (layoutWaiting == null) {
        break missingId;
      }

      id = R.id.receiptDeliveryFooter;
      LinearLayout receiptDeliveryFooter = rootView.findViewById(id);
      if (receiptDeliveryFooter == null) {
        break missingId;
      }

      id = R.id.tvErrorMessage;
      TextView tvErrorMessage = rootView.findViewById(id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tvErrorTitle;
      TextView tvErrorTitle = rootView.findViewById(id);
      if (tvErrorTitle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = rootView.findViewById(id);
      if (tvTotal == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned views, which keeps the @NonNull promise on
      // every field.
      return new ActivitySelfOrderPaymentBinding((FrameLayout) rootView, btCancelPayment,
          btEmailBack, btEmailContinue, btPayByCard, btPayCash, btReceiptEmail, btReceiptPrint,
          errorOverlay, etReceiptEmail, layoutReceiptDelivery, layoutReceiptEmail, layoutSelection,
          layoutWaiting, receiptDeliveryFooter, tvErrorMessage, tvErrorTitle, tvStatus, tvTotal);
    }
    // getResourceName turns the numeric id into its package:type/entry name. For example, if
    // tvStatus is absent, id still equals R.id.tvStatus and the message ends in id/tvStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
