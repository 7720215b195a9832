/*
 * Drives the PromotorV01 activity under Robolectric against an in-process HTTP server whose port
 * is written into the app's shared preferences before each test. Geocoder is shadowed so that any
 * location fix resolves to one fixed Mexico City address. Locations are injected through the
 * shadow LocationManager, followed by idling the main looper so that callbacks run before the
 * assertions. The tests cover the startup banner, the location permission flow, listener cleanup
 * on destroy, form validation and the registration round trip, which is checked by reading the map
 * of parameters the server stored.
 */
package com.example.promotorcanaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.RegistroServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromotorV01Test.GeocoderDePrueba.class)
public class PromotorV01Test {

    /** Stands in for the geocoding service: one address for any fix. */
    @Implements(Geocoder.class)
    public static class GeocoderDePrueba {
        /**
         * Ignores the coordinates and the maximum count and always returns a one-element list; its
         * thoroughfare, postal code, sublocality and feature name are the values
         * registroNuevoYRepetido expects to come back as callemaps, cpmaps, coloniamaps and
         * exteriormaps.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
            Address direccion = new Address(Locale.getDefault());
            direccion.setAddressLine(0, "Av. Juárez #12, Santa María la Ribera, 06400 CDMX");
            direccion.setPostalCode("06400");
            direccion.setFeatureName("#12");
            direccion.setThoroughfare("Av. Juárez");
            direccion.setSubLocality("Santa María la Ribera");
            return Collections.singletonList(direccion);
        }
    }

    /**
     * Permissions granted on this application and its LocationManager shadow are what the activity
     * sees, so the helpers and tests act on it rather than on the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private RegistroServer servidor;

    @Before
    public void apuntarAlServidor() throws Exception {
        servidor = new RegistroServer(0);
        app.getSharedPreferences("PromotorV01", Context.MODE_PRIVATE).edit()
                .putString("urlServer", "http://127.0.0.1:" + servidor.servidor.getAddress().getPort() + "/appPromotor/")
                .commit();
    }

    @After
    public void detenerServidor() {
        // Stopped with no delay; a new server is made for each test, so registrations never carry
        // over between tests.
        servidor.servidor.stop(0);
    }

    private PromotorV01 abrir() {
        // setup takes the activity through create, start and resume before returning it, so
        // whatever it does in those callbacks has already run.
        return Robolectric.buildActivity(PromotorV01.class).setup().get();
    }

    private PromotorV01 abrirConUbicacion() {
        // Granting before building lets the activity start with the permission held;
        // alCerrarDejaDeEscucharLaUbicacion shows that a listener is then registered during setup,
        // which simularUbicacion feeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PromotorV01 activity = abrir();
        simularUbicacion();
        return activity;
    }

    private void simularUbicacion() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.43);
        fix.setLongitude(-99.14);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to registered listeners; idling the main looper then runs any work
        // posted to the main thread, so TextView assertions see the result.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void llenar(PromotorV01 activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /**
     * tipoRegistro is a view id (R.id.registroNuevo or R.id.registroActualizacion) that is
     * clicked, not a value that is sent; the method returns the message of the dialog left showing
     * once the progress dialog is gone.
     */
    private String enviar(PromotorV01 activity, String rfc, int tipoRegistro) throws InterruptedException {
        llenar(activity, R.id.edtRfc, rfc);
        activity.findViewById(tipoRegistro).performClick();
        llenar(activity, R.id.edtSucursal, "Sucursal Norte");
        activity.findViewById(R.id.rdbInternetSi).performClick();
        llenar(activity, R.id.edtSalud, "1");
        llenar(activity, R.id.edtEconomia, "2");
        llenar(activity, R.id.edtEducacion, "3");
        llenar(activity, R.id.edtSeguridad, "4");
        activity.findViewById(R.id.btnEnviar).performClick();
        // The reply arrives asynchronously, so the loop polls for at most 1000 rounds of 10 ms,
        // about 10 seconds, idling the looper each round so the result callback can replace the
        // progress dialog.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void abreConAvisoDeAppDesactualizada() {
        PromotorV01 activity = abrir();
        assertTrue(((TextView) activity.findViewById(R.id.bttAppDesactualizada)).getText().toString()
                .startsWith("APLICACIÓN DESACTUALIZADA"));
        assertEquals(View.GONE, activity.findViewById(R.id.lnlFechaValida).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rllBoton).getVisibility());
    }

    @Test
    public void pidePermisoYAlConcederloAbreAjustesYRecibeUbicacion() {
        PromotorV01 activity = abrir();
        // 1000 is the request code the activity asks with, and the other tests pass the same value
        // back to onRequestPermissionsResult.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // GPS is disabled before the grant, so the test expects the location settings screen to be
        // started; it is then re-enabled to show that a later fix still reaches tvUbicacion.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both steps are needed: the grant makes later permission checks pass, and the direct call
        // drives the activity's result handling, which the test runner does not trigger on its
        // own.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        simularUbicacion();
        assertTrue(((TextView) activity.findViewById(R.id.tvUbicacion)).getText().toString().startsWith("Tu ubicación es:"));
    }

    @Test
    public void permisoNegadoNoRegistraUbicacion() {
        PromotorV01 activity = abrir();
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result must leave no location listener registered.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void hasPermissionsPideTodos() {
        String[] permisos = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Holding one of the two permissions gives false, so the method must require every one of
        // them.
        assertFalse(PromotorV01.hasPermissions(app, permisos));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PromotorV01.hasPermissions(app, permisos));
    }

    @Test
    public void alCerrarDejaDeEscucharLaUbicacion() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<PromotorV01> controlador = Robolectric.buildActivity(PromotorV01.class).setup();
        ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
        // With the permission held at setup a listener exists, and destroy must remove it.
        assertFalse(locationManager.getLocationUpdateListeners().isEmpty());
        controlador.destroy();
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void ubicacionSeVuelveDireccion() {
        PromotorV01 activity = abrirConUbicacion();
        // The first address line from GeocoderDePrueba follows a fixed prefix and a newline.
        assertEquals("Tu ubicación es: \nAv. Juárez #12, Santa María la Ribera, 06400 CDMX",
                ((TextView) activity.findViewById(R.id.tvUbicacion)).getText().toString());
    }

    @Test
    public void sinRfcNoEnvia() {
        PromotorV01 activity = abrirConUbicacion();
        activity.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Agrega un RFC para continuar", ((TextView) activity.findViewById(R.id.tvMensajes)).getText().toString());
        // Validation stops before any dialog is shown, so no request was made.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sinSucursalEsCampoObligatorio() {
        PromotorV01 activity = abrirConUbicacion();
        llenar(activity, R.id.edtRfc, "XAXX010101000");
        activity.findViewById(R.id.btnEnviar).performClick();
        // A missing sucursal is reported on the field itself through setError, not in tvMensajes.
        assertEquals("Campo obligatorio", ((EditText) activity.findViewById(R.id.edtSucursal)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registroNuevoYRepetido() throws InterruptedException {
        PromotorV01 activity = abrirConUbicacion();
        assertEquals("¡Registro Exitoso!", enviar(activity, "XAXX010101000", R.id.registroNuevo));
        // A successful registration clears the RFC field.
        assertEquals("", ((EditText) activity.findViewById(R.id.edtRfc)).getText().toString());
        // The map holds the raw query parameters the server received. These checks therefore
        // verify the request itself: "Si" comes from rdbInternetSi, "1-2-3-4" joins the four
        // numeric fields, the address parts come from GeocoderDePrueba and 19.43 comes from
        // simularUbicacion.
        Map<String, String> registro = servidor.registros.get("XAXX010101000");
        assertEquals("Sucursal Norte", registro.get("sucursal"));
        assertEquals("Si", registro.get("internet"));
        assertEquals("1-2-3-4", registro.get("opciones"));
        assertEquals("Av. Juárez", registro.get("callemaps"));
        assertEquals("06400", registro.get("cpmaps"));
        assertEquals("Santa María la Ribera", registro.get("coloniamaps"));
        assertEquals("#12", registro.get("exteriormaps"));
        assertEquals("19.43", registro.get("latitud"));
        // Sending the same RFC again as new must be refused with the already-registered message.
        assertEquals("Este RFC ya se encuentra registrado", enviar(activity, "XAXX010101000", R.id.registroNuevo));
    }

    @Test
    public void registroAntesDeConocerLaDireccion() throws InterruptedException {
        // Without the permission no fix arrives, yet the request is still sent, with the address
        // and latitude fields empty.
        PromotorV01 activity = abrir();
        assertEquals("¡Registro Exitoso!", enviar(activity, "XAXX010101000", R.id.registroNuevo));
        assertEquals("", servidor.registros.get("XAXX010101000").get("callemaps"));
        assertEquals("", servidor.registros.get("XAXX010101000").get("latitud"));
    }

    @Test
    public void renovacion() throws InterruptedException {
        PromotorV01 activity = abrirConUbicacion();
        // A renewal before any record exists is refused; after a new registration the same renewal
        // succeeds.
        assertEquals("El rfc no existe, no puede ser una renovación", enviar(activity, "XAXX010101000", R.id.registroActualizacion));
        enviar(activity, "XAXX010101000", R.id.registroNuevo);
        assertEquals("Datos actualizados correctamente", enviar(activity, "XAXX010101000", R.id.registroActualizacion));
        // A renewal is sent with registro "1", while the new registrations above are stored as the
        // first entry for the RFC.
        assertEquals("1", servidor.registros.get("XAXX010101000").get("registro"));
    }
}
