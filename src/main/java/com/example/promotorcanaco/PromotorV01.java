/*
 * Collects a registration form, tags it with the device's latest location fix and geocoded
 * address, and sends everything as one GET query to a server script. The server's JSON "success"
 * code is then turned into a dialog. onCreate builds the views and dates through
 * inicializarControles and starts location updates through locationStart once location permission
 * is held. It shows the form section only while today is before a fixed expiry date. The inner
 * Localizacion listener stores coordinates on each fix and calls setLocation, which fills the
 * address fields that registrarDatos later reads; onDestroy removes the updates.
 */
package com.example.promotorcanaco;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PromotorV01 extends AppCompatActivity {

    /**
     * urlServer's default is replaced in inicializarControles by any value saved under "urlServer"
     * in this activity's private preferences. versionApp is appended as the last query parameter
     * of every registration.
     */
    private String direccion, versionApp = "2021_V01", urlServer = "https://registro.example/appPromotor/";
    EditText edtRfc, edtSucursal, edtSalud, edtEconomia, edtEducacion, edtSeguridad;
    RadioButton rdbNuevo, rdbRenovacion, rdbInternetSi, rdbInternetNo;
    TextView tvMensajes, tvUbicacion;
    LocationManager locationManager;
    /**
     * Boxed so that null means no fix has arrived yet, in which case registrarDatos sends an empty
     * value; written by Localizacion.onLocationChanged.
     */
    private Double latitud, longitud;
    AlertDialog alert = null;
    Double lati = 0.0, longi = 0.0;
    /**
     * Both formatters use yyyy-MM-dd. _sdfWatchTime renders today and formatoDelTexto parses it
     * back, which drops the time of day, so date1 and fechaExp compare on whole days.
     */
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * date1 is today at midnight and fechaExp is the expiry date; both are set in
     * inicializarControles and compared in onCreate.
     */
    Date date1 = null, fechaExp = null;
    String strFecha;
    /**
     * Snapshot of the form, retaken on each click of btnEnviar; registrarDatos reads these fields,
     * not the views. tipoRegistro is "0" for a new registration and "1" otherwise.
     */
    String rfc = "", tipoRegistro = "", sucursal= "", internet, salud = "", economia = "", educacion = "", seguridad = "";
    Button btnEnviar, bttAppDesactualizada;
    private AsyncHttpClient cliente;
    private ProgressDialog progressDialog;
    private RelativeLayout rllBoton;
    /**
     * Address parts from the latest geocoded fix; they stay null until setLocation fills them, and
     * null is sent as an empty string.
     */
    String cpmaps, exterior, colonia, calle;
    /**
     * The four option fields joined with "-"; for example salud 3, economia 1, educacion 4 and
     * seguridad 2 give "3-1-4-2".
     */
    String opciones="";
    private LinearLayout lnlFechaValida;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that was registered.
     */
    Localizacion Local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotor_v01);
        // Must run first, since it creates the views, the HTTP client, the progress dialog and the
        // two dates used below.
        inicializarControles();
        // Fine location is requested with code 1000 only when neither fine nor coarse location is
        // granted. The answer arrives in onRequestPermissionsResult, which then calls
        // locationStart.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
        } else {
            locationStart();
        }
        //Validacion de fecha de expiracion
        int compa = date1.compareTo(fechaExp);
        Log.e("feccc", ""+ fechaExp);
        // compareTo is negative only when today is strictly before the expiry date. From that day
        // on, lnlFechaValida is left as the layout sets it and the button shows the outdated-app
        // text instead.
        if (compa < 0) {
            rllBoton.setVisibility(View.GONE);

            final int Permission_All = 1;
            String[] Permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            // Request code 1 differs from 1000, so onRequestPermissionsResult ignores this result
            // and location is not started from it.
            if (!hasPermissions(this, Permissions)) {
                ActivityCompat.requestPermissions(this, Permissions, Permission_All);
            }

            lnlFechaValida.setVisibility(View.VISIBLE);
        }else{

            bttAppDesactualizada.setText("APLICACIÓN DESACTUALIZADA\n PARA ACTUALIZAR \n FAVOR DE PONERSE EN CONTACTO CON EL ADMINISTRADOR");

        }
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rfc = edtRfc.getText().toString();
                sucursal = edtSucursal.getText().toString();
                salud = edtSalud.getText().toString();
                economia = edtEconomia.getText().toString();
                educacion = edtEducacion.getText().toString();
                seguridad = edtSeguridad.getText().toString();
                // internet takes the visible label of the chosen radio button; when Si is not
                // checked, No's label is used even if neither is checked.
                if(rdbInternetSi.isChecked()){
                    internet = rdbInternetSi.getText().toString();
                }else{
                    internet = rdbInternetNo.getText().toString();
                }
                if(rdbNuevo.isChecked()){
                    tipoRegistro = "0";
                }else{
                    tipoRegistro = "1";
                }

                // Checks run in order and stop at the first empty field, so only that field gets a
                // message: the RFC through tvMensajes, internet by toast, the rest by setError.
                if (TextUtils.isEmpty(rfc)) {
                    tvMensajes.setText("Agrega un RFC para continuar");
                } else if (TextUtils.isEmpty(sucursal)){
                    edtSucursal.setError("Campo obligatorio");
                } else if (TextUtils.isEmpty(internet)){
                    Toast.makeText(PromotorV01.this, "Seleccione una opción de internet", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(salud)) {
                    edtSalud.setError("Campo obligatorio");
                } else if (TextUtils.isEmpty(economia)) {
                    edtEconomia.setError("Campo obligatorio");
                } else if (TextUtils.isEmpty(educacion)) {
                    edtEducacion.setError("Campo obligatorio");
                } else if (TextUtils.isEmpty(seguridad)) {
                    edtSeguridad.setError("Campo obligatorio");
                } else {
                    // Only reached when all four fields are non-empty, so opciones always has
                    // exactly three dashes.
                    opciones = edtSalud.getText().toString()+"-"+edtEconomia.getText().toString()+"-"+edtEducacion.getText().toString()+"-"+edtSeguridad.getText().toString();
                    try {
                        progressDialog.setTitle("Iniciando...");
                        progressDialog.setMessage("Espere mientras se valida sus datos...");
                        progressDialog.setCanceledOnTouchOutside(true);
                        // The dialog is closed by respuestaRegistro once a 200 response is parsed,
                        // or by onFailure.
                        progressDialog.show();
                        registrarDatos();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void inicializarControles() {
        cliente = new AsyncHttpClient();
        // Automatic encoding is off so the hand-built query is sent as is; each free-text value is
        // encoded separately in registrarDatos.
        cliente.setURLEncodingEnabled(false);
        // Falls back to the field's default when no "urlServer" value has been saved in this
        // activity's preferences.
        urlServer = getPreferences(MODE_PRIVATE).getString("urlServer", urlServer);
        edtRfc = (EditText) findViewById(R.id.edtRfc);
        rdbNuevo = (RadioButton) findViewById(R.id.registroNuevo);
        rdbRenovacion = (RadioButton) findViewById(R.id.registroActualizacion);
        edtSucursal = (EditText) findViewById(R.id.edtSucursal);
        rdbInternetSi = (RadioButton) findViewById(R.id.rdbInternetSi);
        rdbInternetNo = (RadioButton) findViewById(R.id.rdbInternetNo);
        edtSalud = (EditText) findViewById(R.id.edtSalud);
        edtEconomia = (EditText) findViewById(R.id.edtEconomia);
        edtEducacion = (EditText) findViewById(R.id.edtEducacion);
        edtSeguridad = (EditText) findViewById(R.id.edtSeguridad);
        tvMensajes = (TextView) findViewById(R.id.tvMensajes);
        tvUbicacion = (TextView) findViewById(R.id.tvUbicacion);
        btnEnviar = (Button) findViewById(R.id.btnEnviar);
        lnlFechaValida = (LinearLayout) findViewById(R.id.lnlFechaValida);
        bttAppDesactualizada = (Button) findViewById(R.id.bttAppDesactualizada);

        rllBoton = (RelativeLayout) findViewById(R.id.rllBoton);
        strFecha = _sdfWatchTime.format(new Date());
        progressDialog = new ProgressDialog(this);

        try {
            // Hard-coded expiry date compared against today in onCreate; a ParseException here
            // leaves the date not yet parsed as null.
            final String fechaExpe = "2021-06-30";
            fechaExp = formatoDelTexto.parse(fechaExpe);
            date1 = formatoDelTexto.parse(strFecha);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    private void registrarDatos() throws UnsupportedEncodingException {
        String url1 = urlServer + "registroPromotor.php?";
        // Latitude and longitude are appended via Double's string form, or left empty when null.
        // The RFC, address parts, opciones and sucursal are URL-encoded as UTF-8, while registro,
        // internet and versionApp go in raw. For example, before any fix the query starts with
        // "latitud=&longitud=&rfc=".
        String parametros = "latitud=" + (latitud == null ? "" : latitud) + "&longitud=" + (longitud == null ? "" : longitud) +
                "&rfc=" + URLEncoder.encode(rfc, "UTF-8") +
                "&cpmaps=" + URLEncoder.encode(cpmaps == null ? "" : cpmaps, "UTF-8") +
                "&callemaps=" + URLEncoder.encode(calle == null ? "" : calle, "UTF-8") +
                "&exteriormaps=" + URLEncoder.encode(exterior == null ? "" : exterior, "UTF-8") +
                "&coloniamaps=" + URLEncoder.encode(colonia == null ? "" : colonia, "UTF-8") +
                "&registro=" + tipoRegistro +
                "&opciones=" + URLEncoder.encode(opciones, "UTF-8") +
                "&internet=" + internet +
                "&sucursal=" + URLEncoder.encode(sucursal, "UTF-8") +
                "&versionApp=" + versionApp;
        String url = url1 + parametros;
        // URLEncoder already turns spaces into "+", so this replacement only affects spaces in the
        // raw parts, such as the internet label or urlServer.
        url = url.replace(" ", "%20");
        Log.e("registro", "" + url);
        // Asynchronous GET; the library runs these callbacks on the looper of the thread that made
        // the call, here the main thread, so they can touch views.
        cliente.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 leads to parsing the body as JSON.
                if (statusCode == 200) {
                    respuestaRegistro(new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(PromotorV01.this, "No se pudo conectar con el servidor", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps the server code to a message: 0 updated, 2 the RFC does not exist for a renewal, 3 new
     * registration stored, 4 and 5 already registered, 6 outdated app. The text fields are cleared
     * for 0, 3, 4, 5 and 6 but kept for 2 and any other code so the user can retry. Malformed JSON
     * or a missing "success" key falls into the catch.
     */
    private void respuestaRegistro(String respuesta) {
        try {
            JSONObject jsonObject = new JSONObject(respuesta);
            // Android's getString also returns a numeric value as text, so both 3 and "3" match
            // the comparisons below.
            String isSuccess = jsonObject.getString("success");
            // Dismissed before branching, so every parsed response closes the progress dialog
            // whatever its code.
            progressDialog.dismiss();
            if (isSuccess.equals("0")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PromotorV01.this);
                builder.setMessage("Datos actualizados correctamente")
                        .setNegativeButton("Ok", null)
                        .create()
                        .show();
                limpiarCampos();
            } else if (isSuccess.equals("2")){
                AlertDialog.Builder builder = new AlertDialog.Builder(PromotorV01.this);
                builder.setMessage("El rfc no existe, no puede ser una renovación")
                        .setNegativeButton("Reintentar", null)
                        .create()
                        .show();
            } else if (isSuccess.equals("3")){
                AlertDialog.Builder builder = new AlertDialog.Builder(PromotorV01.this);
                builder.setMessage("¡Registro Exitoso!")
                        .setNegativeButton("OK", null)
                        .create()
                        .show();
                limpiarCampos();
            }else if (isSuccess.equals("4")){
                AlertDialog.Builder builder = new AlertDialog.Builder(PromotorV01.this);
                builder.setMessage("Este RFC ya se encuentra registrado")
                        .setNegativeButton("Reintentar", null)
                        .create()
                        .show();
                limpiarCampos();
            }
            else if (isSuccess.equals("5")){
                AlertDialog.Builder builder = new AlertDialog.Builder(PromotorV01.this);
                builder.setMessage("Este RFC ya se encuentra registrado")
                        .setNegativeButton("Reintentar", null)
                        .create()
                        .show();

                limpiarCampos();
            }
            else if (isSuccess.equals("6")){
                AlertDialog.Builder builder = new AlertDialog.Builder(PromotorV01.this);
                builder.setMessage("La aplicacion con la que cuentas no está actualizada")
                        .setNegativeButton("Cerrar", null)
                        .create()
                        .show();

                limpiarCampos();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PromotorV01.this);
                builder.setMessage("Error")
                        .setNegativeButton("Reintentar", null)
                        .create()
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(PromotorV01.this, "Respuesta no válida del servidor", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears only the text fields; the radio buttons and opciones keep their last values.
     */
    private void limpiarCampos() {
        edtRfc.setText("");
        edtEconomia.setText("");
        edtEducacion.setText("");
        edtSalud.setText("");
        edtSeguridad.setText("");
        edtSucursal.setText("");
    }


    /**
     * Returns false at the first permission not granted. Returns true below API 23, when context
     * or permissions is null, or when the list is empty.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Opens the system location settings when GPS is off, but carries on without waiting for the
     * user.
     */
    private void locationStart() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Local = new Localizacion();
        Local.setMainActivity(this);
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        // Re-checked here because requestLocationUpdates throws SecurityException without
        // permission; this path also asks with code 1000, so a grant restarts this method.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }
        // Both providers are registered with 0 ms and 0 m limits, so every fix from either reaches
        // the same listener.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Local is null when locationStart never ran, for example if permission was never granted.
        if (Local != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only code 1000 is handled; grantResults[0] is the fine-location answer, since that
        // request asks for that one permission.
        if (requestCode != 1000) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.locationStart();
        }
    }



    /**
     * Called from Localizacion on each fix and skips any fix where either coordinate is exactly
     * 0.0. Geocoder.getFromLocation runs synchronously on the calling thread, and an IOException
     * leaves the previous address fields unchanged.
     */
    public void setLocation(final Location loc) {



        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                final List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty()) {
                    // Only the first, best-matching address is used for both the on-screen text
                    // and the fields sent to the server.
                    final Address DirCalle = list.get(0);
                    tvUbicacion.setText("Tu ubicación es: \n" + DirCalle.getAddressLine(0));

                    // Any of these getters may return null for a given address, and registrarDatos
                    // then sends that part as an empty string.
                    cpmaps = list.get(0).getPostalCode();
                    exterior = list.get(0).getFeatureName();
                    calle = list.get(0).getThoroughfare();
                    colonia = list.get(0).getSubLocality();

                    Log.e("Direccion es: ", tvUbicacion + "\n" + cpmaps + "\n" + exterior + "\n" + calle + "\n"+ colonia);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * As an inner class it writes the activity's latitud and longitud directly, yet it also calls
     * the activity through mainActivity. setMainActivity must therefore run before the first fix,
     * as locationStart does.
     */
    public class Localizacion implements LocationListener {
        PromotorV01 mainActivity;



        public PromotorV01 getMainActivity() {
            return this.mainActivity;
        }

        public void setMainActivity(final PromotorV01 mainActivity) {
            this.mainActivity = mainActivity;
        }

        public void onLocationChanged(final Location loc) {

            // Coordinates are stored before setLocation's 0.0 check, so such a fix still updates
            // latitud and longitud but not the address fields.
            latitud = loc.getLatitude();
            longitud = loc.getLongitude();
            String Text = "Mi ubicacion actual es: \n Lat = " + loc.getLatitude() + "\n Long = " + loc.getLongitude();
            Log.e("Ubicación", ""+ Text);
            this.mainActivity.setLocation(loc);

        }

        /**
         * Nothing is done when a provider is turned off; the last stored fix and address stay in
         * use for the next registration.
         */
        public void onProviderDisabled(final String provider) {

        }

        public void onProviderEnabled(final String provider) {

        }

        /**
         * Only logs the provider status; statuses other than the three listed are ignored.
         */
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE: {
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                }
                case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;
                }
                case LocationProvider.AVAILABLE: {
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                }
            }
        }
    }

}
