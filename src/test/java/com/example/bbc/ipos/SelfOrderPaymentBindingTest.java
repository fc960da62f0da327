/*
 * Checks the generated binding of activity_self_order_payment against the inflated layout: fields
 * carry the layout's ids and are the very views in the tree. Also checks that bind() rejects a
 * tree that lacks a required view.
 */
package com.example.bbc.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.bbc.ipos.databinding.ActivitySelfOrderPaymentBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view binding of activity_self_order_payment. */
@RunWith(RobolectricTestRunner.class)
public class SelfOrderPaymentBindingTest {
    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

    @Test
    public void bindsEveryViewOfTheLayout() {
        // Inflated with no parent, so the binding's root is the layout's own root view.
        ActivitySelfOrderPaymentBinding binding = ActivitySelfOrderPaymentBinding.inflate(inflater);
        assertEquals(R.id.tvTotal, binding.tvTotal.getId());
        assertEquals(R.id.receiptDeliveryFooter, binding.receiptDeliveryFooter.getId());
        // An identity comparison, which proves the field refers to the view in this tree and not
        // to a copy.
        assertTrue(binding.getRoot().findViewById(R.id.btPayByCard) == binding.btPayByCard);
    }

    @Test
    public void missingViewThrowsNamingItsId() {
        View root = inflater.inflate(R.layout.activity_self_order_payment, null);
        View status = root.findViewById(R.id.tvStatus);
        ((ViewGroup) status.getParent()).removeView(status);
        NullPointerException missing = assertThrows(NullPointerException.class, () -> ActivitySelfOrderPaymentBinding.bind(root));
        // The expected message names the id by its full resource name: package, type and entry.
        assertEquals("Missing required view with ID: com.example.bbc.ipos:id/tvStatus", missing.getMessage());
    }
}
