/*
 * Covers the driver's notifications list and the More screen: showing the profile, Edit_Profile
 * validation, picking a picture from the gallery, saving, logging out, and a save that fails
 * because the server has stopped. open is the shared way in. It taps a bottom icon, lets the
 * fragment appear and its requests settle, then returns the view of the fragment now shown.
 * Gallery results are fed back with receiveResult: once with the image as the result's data Uri,
 * and once only as clip data.
 */
package com.velleren.user.mandobak.mandoober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.User_response;
import com.velleren.user.mandobak.activities.Login_Activity;
import com.velleren.user.mandobak.mandoober.fragments.DriverMore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DriverMoreTest extends DriverJobTest {

    static View open(AppCompatActivity main, int icon) {
        main.findViewById(icon).performClick();
        // shown runs before settle so the fragment exists, and again after it so the returned view
        // belongs to the fragment displayed once loading ends.
        shown(main);
        settle();
        return shown(main).getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test // notifications shows its empty state, then the driver's new-order notification
    public void notificationsListTheDriversNotifications() {
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        // Before any order exists, the notifications screen shows its empty-state message.
        assertEquals(View.VISIBLE, open(main, R.id.icon2).findViewById(R.id.message).getVisibility());
        String order = newOrder();
        // Opening the screen again fetches the list afresh, so the notification sent by newOrder
        // appears as row 0.
        RecyclerView list = open(main, R.id.icon2).findViewById(R.id.recycler);
        assertEquals("There is a new order #" + order, text(row(list, 0), R.id.message));
    }

    @Test // driverMore shows the driver; Edit_Profile's empty field takes focus, the gallery picks (as data or clip data), a valid form uploads; logout
    public void moreShowsTheDriverEditsTheProfileAndLogsOut() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        View more = open(main, R.id.icon4);
        // The seed driver has a zero balance, which is shown with three decimals followed by the
        // currency string.
        assertEquals("Driver One|0500000002|0.000 " + main.getString(R.string.coin),
                text(more, R.id.name) + "|" + text(more, R.id.phone) + "|" + text(more, R.id.balance));

        more.findViewById(R.id.edit_profile).performClick();
        View form = shown(main).getView();
        EditText name = form.findViewById(R.id.name);
        // With the name empty, continu moves focus to that field instead of saving.
        name.setText("");
        form.findViewById(R.id.continu).performClick();
        assertTrue(name.hasFocus());
        name.setText("Driver Renamed");
        form.findViewById(R.id.upload).performClick();
        File picture = File.createTempFile("picture", ".jpg");
        picture.deleteOnExit();
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The upload button starts a chooser whose inner intent targets the external images store.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) request.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // The first pick comes back as the result's data Uri.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // A picker may hand the picked image back as clip data alone.
        File clipped = File.createTempFile("picture", ".jpg");
        clipped.deleteOnExit();
        Files.write(clipped.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 0, (byte) 0xFF, (byte) 0xD9});
        form.findViewById(R.id.upload).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        // The second pick comes back only as clip data with an empty label.
        result.setClipData(ClipData.newRawUri("", Uri.fromFile(clipped)));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        form.findViewById(R.id.continu).performClick();
        waitFor(() -> shown(main) instanceof DriverMore);
        User_response.User user = SharedPrefManager.getInstance(main).getUser();
        assertEquals("Driver Renamed", user.getName());
        // Five bytes means the clip-data file was uploaded, not the four-byte first pick.
        assertEquals(5, new java.net.URL(user.getImage()).openStream().readAllBytes().length);

        // The logout dialog's positive button confirms logging out.
        shown(main).getView().findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Login_Activity.class.getName(), started(main).getComponent().getClassName());
        assertNull(SharedPrefManager.getInstance(main).getUser().getId());
    }

    @Test // a profile save that gets no reply stops the spinner and says so
    public void failedProfileSaveIsShown() {
        AppCompatActivity main = (AppCompatActivity) logIn(true);
        open(main, R.id.icon4).findViewById(R.id.edit_profile).performClick();
        View form = shown(main).getView();
        // Stopping the server only after the form is open makes just the save request fail.
        server.stop();
        form.findViewById(R.id.continu).performClick();
        // The spinner goes away once the failure is handled, and a toast then shows the network
        // error string.
        waitFor(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.networkerror), ShadowToast.getTextOfLatestToast());
    }
}
