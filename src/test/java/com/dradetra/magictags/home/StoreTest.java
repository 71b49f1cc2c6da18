package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.api.models.ThyngInAppProductIDs;
import com.dradetra.magictags.application.purchase.InAppPurchaseManager;
import com.dradetra.magictags.surfaces.views.ThyngInAppProductListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The Thyng store opened from the Home tab: listings, already-purchased rows, and buying. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.freshStart();
    }

    @After
    public void tearDown() {
        // Marks set with `markPaidForTest` are static on `BillingClient`; clearing them after each
        // test keeps a paid product from carrying into the next one.
        BillingClient.clearPaidForTest();
    }

    @Test
    public void listsTheServiceProductsWithBillingDetailsAndMarksThoseAlreadyBought() throws Exception {
        host.logIn("friendly", "friendpass1"); // owns the Ocean Pack in the seed data
        RecyclerView list = openStore("thyng.channel.ocean", 1);

        // The row count follows the service's product list; here it holds three products: Space
        // Pack, Dragon and Ocean Pack.
        assertEquals(3, list.getAdapter().getItemCount());
        View space = row(list, "Space Pack");
        assertNotNull(HomeTestSupport.findText(space, "A premium channel of space objects"));
        assertNotNull(HomeTestSupport.findText(space, "$1.99"));
        assertTrue(space.findViewById(R.id.purchase_button_row).isShown());
        assertNotNull(row(list, "Dragon"));
        View ocean = row(list, "Ocean Pack");
        // An owned product shows the already-purchased text, and its purchase row is `GONE` rather
        // than merely invisible.
        assertTrue(ocean.findViewById(R.id.alread_purchased_text_view).isShown());
        assertEquals(View.GONE, ocean.findViewById(R.id.purchase_button_row).getVisibility());
    }

    @Test
    public void productListWithoutProductsHasNoRows() {
        // With an empty product list the adapter has zero rows, even with a null third argument.
        assertEquals(0, new ThyngInAppProductListAdapter(AppHost.app(), Collections.emptyList(), null).getItemCount());
    }

    @Test
    public void buyingWhileLoggedOutAsksToLogIn() throws Exception {
        // Passing 0 also checks that the logged-out listings report Space Pack as not bought
        // before the store opens.
        RecyclerView list = openStore("thyng.channel.space", 0);

        HomeTestSupport.findText(row(list, "Space Pack"), list.getContext().getString(R.string.purchase_text)).performClick();
        // Gives the click handler time to post its dialog before the latest alert is read.
        host.settle(Duration.ofMillis(100));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(list.getContext().getString(R.string.product_purchase_please_login_msg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void buyingWhileLoggedInGoesToBillingWhichAnswersUnpaidUnlessPaid() throws Exception {
        host.logIn("demouser", "demopass1");
        RecyclerView list = openStore("thyng.channel.space", 0);
        String purchase = list.getContext().getString(R.string.purchase_text);

        HomeTestSupport.findText(row(list, "Dragon"), purchase).performClick();
        host.settle(Duration.ofMillis(500));
        assertNull("an unpaid flow ends without any outcome dialog", ShadowAlertDialog.getLatestAlertDialog());
        // The unpaid flow also leaves the Dragon listing unbought after a fresh fetch.
        assertProductOwned("thyng.model.dragon", 0);

        // Only this product id is marked paid, so billing answers success for Space Pack alone.
        BillingClient.markPaidForTest("thyng.channel.space");
        HomeTestSupport.findText(row(list, "Space Pack"), purchase).performClick();
        // Waits, with no fixed delay, until an outcome dialog appears; its message must name the
        // product.
        host.waitFor("purchase outcome", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(list.getContext().getString(R.string.premium_channel_purchase_successful_msg, "Space Pack"),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // A refetch of the listings now reports the Space Pack as bought.
        assertProductOwned("thyng.channel.space", 1);
    }

    /** Opens the home screen, waits for the listings to show the product as given, opens the store. */
    private RecyclerView openStore(String productId, int alreadyPurchased) throws Exception {
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        // Waiting here, before the store button is clicked, ensures the dialog's rows are built
        // from listings that already carry the expected ownership.
        assertProductOwned(productId, alreadyPurchased);
        host.click(home.getString(R.string.home_store_button));
        DialogFragment store = HomeTabTest.storeDialog(home);
        assertNotNull("the store opened", store);
        RecyclerView list = store.getView().findViewById(R.id.object_list);
        // Requires both an adapter and at least one laid-out child; an adapter with no bound rows
        // would make `row` fail.
        host.waitFor("store rows", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** Waits until the listings fetched from the service show the product as bought or not. */
    private void assertProductOwned(String productId, int alreadyPurchased) throws Exception {
        InAppPurchaseManager manager = AnalyticsApplication.getInAppPurchaseManager();
        // Starts a refetch; the lambda below polls until the refetched data shows the expected
        // count.
        manager.updateProductIDListings();
        host.waitFor(productId + " purchased=" + alreadyPurchased, () -> {
            List<ThyngInAppProductIDs> products = manager.getThyngsProductIDsList();
            // Both the product ids and the billing details must have arrived; until then the check
            // keeps waiting instead of failing.
            if (products == null || manager.getSkuDetailsList() == null) {
                return false;
            }
            for (ThyngInAppProductIDs product : products) {
                if (product.getProductID().equals(productId)) {
                    // Only the first entry with a matching id is compared; a product missing from
                    // the list keeps the wait going until `waitFor` gives up.
                    return product.getAlreadyPurchased() == alreadyPurchased;
                }
            }
            return false;
        });
    }

    /** The store row of the named product, scrolled into view. */
    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and settling bind a view holder at position i; without it
            // `findViewHolderForAdapterPosition` would return null for an off-screen row.
            list.scrollToPosition(i);
            host.settle(Duration.ofMillis(50));
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.contentEquals(((TextView) row.findViewById(R.id.product_name)).getText())) {
                return row;
            }
        }
        // Reached only after every row has been checked without a name match.
        throw new AssertionError("no store row " + name);
    }
}
