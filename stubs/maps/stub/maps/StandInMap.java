// Stand-in for the map renderer of Google Play services, a host program that these machines lack:
// the delegate behind the real GoogleMap class of play-services-maps. It keeps the markers, the
// camera and the settings that the app gives it, and draws nothing. Not the real service.
package stub.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One map: the real GoogleMap over a proxy of IGoogleMapDelegate whose calls land here. Loading
 * the class gives CameraUpdateFactory and BitmapDescriptorFactory their stand-in delegates, as the
 * service's initialisation gives them theirs: a camera update is the CameraPosition it moves to,
 * and a bitmap is its resource id.
 */
public class StandInMap implements InvocationHandler {

    /** The map's setters that the app calls; their values are kept. */
    private static final Set<String> SETTERS = Set.of("setMapType", "setMyLocationEnabled",
            "setOnCameraIdleListener", "setOnMapClickListener", "setOnMarkerClickListener");

    private static final Map<Object, StandInMap> MAPS = new WeakHashMap<>();

    public final GoogleMap map;
    private final List<MarkerStandIn> markers = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);

    static {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, method, args) -> {
            if (method.getName().equals("newLatLngZoom")) {
                return ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) args[0], (Float) args[1]));
            }
            // Only newLatLngZoom is handled; other camera updates throw, unlike the real factory.
            throw unsupported(method);
        }));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (p, method, args) -> {
            if (method.getName().equals("zzj")) { // fromResource
                return ObjectWrapper.wrap(args[0]);
            }
            // Only fromResource is handled; other descriptors throw.
            throw unsupported(method);
        }));
    }

    private StandInMap() {
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, this));
    }

    /** The map of a MapView or a SupportMapFragment, the same one for every getMapAsync. */
    public static StandInMap of(Object mapViewOrFragment) {
        return MAPS.computeIfAbsent(mapViewOrFragment, owner -> new StandInMap());
    }

    /** Answers getMapAsync as the service does once the map is ready: on the main thread. */
    void ready(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The markers on the map, oldest first. */
    public List<MarkerStandIn> markers() {
        return new ArrayList<>(markers);
    }

    /** A user's tap on the map at the point. */
    public void tap(LatLng point) throws Exception {
        // Never hits a marker: the map's click listener gets every tap, where a real tap on a
        // marker goes to the marker click listener instead.
        zzal click = (zzal) settings.get("setOnMapClickListener");
        if (click != null) {
            click.zzb(point);
        }
    }

    /** The end of a user's drag that leaves the point in the middle of the map. */
    public void drag(LatLng target) throws Exception {
        moveTo(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    private void moveTo(CameraPosition position) throws Exception {
        camera = position;
        zzp idle = (zzp) settings.get("setOnCameraIdleListener");
        if (idle != null) {
            idle.zzb();
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "addMarker":
                return new MarkerStandIn((MarkerOptions) args[0]).marker;
            case "clear":
                markers.clear();
                return null;
            case "moveCamera":
            case "animateCamera":
                // Moves at once and calls the idle listener inside this call, where the real map
                // animates and reports idle afterwards.
                moveTo(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            case "getCameraPosition":
                return camera;
            default:
                if (!SETTERS.contains(method.getName())) {
                    // Any other map call throws here, where the real map carries it out.
                    throw unsupported(method);
                }
                // setMyLocationEnabled is kept without the location-permission check, which makes
                // the real map throw SecurityException.
                settings.put(method.getName(), args[0]);
                return null;
        }
    }

    /** One marker: its position, rotation, visibility, anchor and icon (a resource id, or null). */
    public final class MarkerStandIn implements InvocationHandler {

        final zzx marker = proxy(zzx.class, this);
        private LatLng position;
        private float rotation, anchorU, anchorV;
        private boolean visible;
        private final Object icon;

        MarkerStandIn(MarkerOptions options) {
            position = options.getPosition();
            rotation = options.getRotation();
            visible = options.isVisible();
            anchorU = options.getAnchorU();
            anchorV = options.getAnchorV();
            icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zza());
            markers.add(this);
        }

        public LatLng position() {
            return position;
        }

        public Object icon() {
            return icon;
        }

        /** Marker's calls, under the obfuscated names that play-services-maps 18.0.2 gives them. */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "zzi": // getPosition
                    return position;
                case "zzu": // setPosition
                    position = (LatLng) args[0];
                    return null;
                case "zze": // getRotation
                    return rotation;
                case "zzv": // setRotation
                    rotation = (Float) args[0];
                    return null;
                case "zzz": // setVisible
                    visible = (Boolean) args[0];
                    return null;
                case "zzp": // setAnchor
                    anchorU = (Float) args[0];
                    anchorV = (Float) args[1];
                    return null;
                case "zzn": // remove
                    markers.remove(this);
                    return null;
                default:
                    // Other marker calls throw here, where the real marker serves them.
                    throw unsupported(method);
            }
        }
    }

    /** A proxy of the interface whose calls go to the handler; Object's own methods stay the handler's. */
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(handler, args) : handler.invoke(p, method, args)));
    }

    private static UnsupportedOperationException unsupported(Method method) {
        return new UnsupportedOperationException("the map stand-in has no " + method.getName());
    }
}
