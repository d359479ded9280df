package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.activities.LoginActivity;
import com.fenvidex.activities.MainActivity;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTest {

    @Test
    public void homeShowsCategoriesAndTheCitysLatestProducts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = main.findViewById(R.id.category_recycler);
        RecyclerView products = main.findViewById(R.id.recycler_product);
        waitFor(() -> categories.getAdapter() != null && products.getAdapter() != null);
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals(6, products.getAdapter().getItemCount());
        assertEquals("Junagadh", ((TextView) main.findViewById(R.id.text_city)).getText().toString());
    }

    @Test
    public void signOutClearsTheTokenAndTheDeviceAndOpensLogin() throws Exception {
        String id = signIn("Asha", "9800000001");
        assertEquals(id, Preferences.getStringPreference(RuntimeEnvironment.getApplication(), ConstantsUtils.USER_ID));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_login_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertEquals("", server.user(id).token);
        assertFalse(Preferences.getBooleanPreference(main, ConstantsUtils.IS_LOGIN));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
