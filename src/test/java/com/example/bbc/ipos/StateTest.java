package com.example.bbc.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.modules.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** State against the backend stand-in, as the screens use it. */
public class StateTest extends AppTestBase {
    /**
     * Holds the last success object; await polls until it is set, then clears it so the next
     * request is waited for afresh.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();
    private final OnRequestListener listener = new OnRequestListener() {
        @Override
        public void onSuccessfulResponse(Object object, State.RequestType requestType) {
            answer.set(object);
        }

        @Override
        public void onError(String errorString) {
            // Any error callback fails the test at once.
            fail(errorString);
        }
    };

    private Object await() {
        waitFor(() -> answer.get() != null);
        return answer.getAndSet(null);
    }

    @Test
    public void savedTableComesBackWithANewIdAndItsCartTotal() {
        // DiningTableId is left at its default, and the test expects the backend to answer with a
        // new id above 5.
        DiningTable table = new DiningTable();
        table.Name = "N1";
        table.ShoppingCart = new ShoppingCart();
        table.ShoppingCart.netValue = 7.5;
        State.Instance.updateDiningTable(RuntimeEnvironment.getApplication(), table, listener);
        int id = ((DiningTable) await()).DiningTableId;
        assertTrue(id > 5);

        State.Instance.loadSpecificDiningTable(RuntimeEnvironment.getApplication(), listener, id);
        DiningTable reloaded = (DiningTable) await();
        assertEquals("N1", reloaded.Name);
        // TotalPrice was never set on the table sent; it is expected back equal to the cart's
        // netValue of 7.5.
        assertEquals(7.5, reloaded.TotalPrice, 0.001);
    }
}
