// Stand-in for the map renderer of Google Play services, which these machines lack: under
// Robolectric, a MapView's getMapAsync answers with the real GoogleMap over a StandInMap.
package stub.maps;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {

    @RealObject
    private MapView view;

    @Implementation
    public void getMapAsync(OnMapReadyCallback callback) {
        // Skips the real main-thread check and answers without waiting for onCreate.
        StandInMap.of(view).ready(callback);
    }
}
