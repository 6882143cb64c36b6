// Stand-in for the map renderer of Google Play services, which these machines lack: under
// Robolectric, a SupportMapFragment's getMapAsync answers with the real GoogleMap over a StandInMap.
package stub.maps;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {

    @RealObject
    private SupportMapFragment fragment;

    @Implementation
    public void getMapAsync(OnMapReadyCallback callback) {
        // Skips the real main-thread check and answers before the fragment has a view.
        StandInMap.of(fragment).ready(callback);
    }
}
