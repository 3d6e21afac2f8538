/*
 * Shows and edits the user's profile (personal, payment, car, license and insurance details),
 * which is kept on the shared Globals singleton. onCreate relabels the form for Portuguese or
 * Spanish and then fills each field from the session. onClickSaveSettings copies the fields back
 * into the session, posts them as JSON to the set/profile endpoint and opens SetupActivity without
 * waiting for the reply. Because the session is shared, values saved here stay visible to other
 * screens even if the request fails. The back key is disabled, so the user leaves through one of
 * the two click handlers.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends android.support.v7.app.ActionBarActivity {

    /**
     * Shared singleton from Globals.getInstance(), assigned in onCreate. The prefill and both
     * click handlers read and write its fields, so nothing here may touch it before onCreate has
     * run.
     */
    Globals session;
    // replies reach a handler through a weak reference only: each handler is held here
    ProfileStatusHandler profileStatusHandler;

    /**
     * Returns without calling super, so the system back key does nothing on this screen and the
     * user can only leave through onClickProfileSettings or onClickSaveSettings.
     */
    @Override
    public void onBackPressed() {
        return;
    };

    /**
     * Opens SetupActivity without copying the form into the session, so anything typed since
     * onCreate is dropped and the session keeps its earlier values.
     */
    public void onClickProfileSettings(View v) {
        System.out.println("onClickProfileSettings ...");
        Intent profileSettingsIntent = new Intent(this, SetupActivity.class);
        startActivity(profileSettingsIntent);
    }


    public void onClickSaveSettings(View v) {
        System.out.println("onClickSaveSettings ...");

        // The ids read here must be the same ones that onCreate prefills, or the values saved and
        // the values shown would drift apart.
        EditText yourName = (EditText) findViewById(R.id.yourname);
        EditText yourHomeAddress = (EditText) findViewById(R.id.homeaddress);
        EditText yourWorkAddress = (EditText) findViewById(R.id.workaddress);
        EditText yourPhoneNumber = (EditText) findViewById(R.id.phonenumber);
        EditText yourEmailAddress = (EditText) findViewById(R.id.addressemail);

        EditText yourCCnumber = (EditText) findViewById(R.id.creditcardnumber);
        EditText yourCCexpiry = (EditText) findViewById(R.id.cardexpiry);
        EditText yourCCcvcNumber = (EditText) findViewById(R.id.cvcnumber);

        EditText yourCarMake = (EditText) findViewById(R.id.carmake);
        EditText yourCarModel = (EditText) findViewById(R.id.carmodel);
        EditText yourCarColor = (EditText) findViewById(R.id.carcolor);
        EditText yourCarYear = (EditText) findViewById(R.id.caryear);
        EditText yourLicenseNumber = (EditText) findViewById(R.id.license);
        EditText yourInsuranceCompany = (EditText) findViewById(R.id.insurance);

        // The session is updated before any JSON or network work, so these edits stay in the
        // session even if building the payload or the request fails later. Blank inputs are stored
        // as empty strings.
        session.yourName = yourName.getText().toString();
        session.yourHomeAddress = yourHomeAddress.getText().toString();
        session.yourWorkAddress = yourWorkAddress.getText().toString();
        session.yourPhone = yourPhoneNumber.getText().toString();
        session.yourEmail = yourEmailAddress.getText().toString();

        session.yourCCNum = yourCCnumber.getText().toString();
        session.yourCCExpiry = yourCCexpiry.getText().toString();
        session.yourCCCvc = yourCCcvcNumber.getText().toString();

        session.yourCarMake = yourCarMake.getText().toString();
        session.yourCarModel = yourCarModel.getText().toString();
        session.yourCarColor = yourCarColor.getText().toString();
        session.yourCarYear = yourCarYear.getText().toString();
        session.yourLicenseNumber = yourLicenseNumber.getText().toString();
        session.yourInsuranceCompany = yourInsuranceCompany.getText().toString();


        // A new client is made on every save. The post below is asynchronous, so this method
        // returns before the server answers.
        com.loopj.android.http.AsyncHttpClient profileClient = new com.loopj.android.http.AsyncHttpClient();

        // create JSON and send to api
        JSONObject newProfileObject = new JSONObject();

        try {
            // userid is the only key that is always sent. A JSONException from any put aborts the
            // whole save, including the navigation at the end.
            newProfileObject.put("userid", session.userId);

            // Each optional key is added only when its session value is non-null and non-empty, so
            // a cleared field is left out rather than sent blank. For example, name Ana with every
            // other input blank gives a payload holding only userid and yourName.
            if (session.yourName != null && !session.yourName.isEmpty()) {
                newProfileObject.put("yourName", session.yourName);
            }

            if (session.yourHomeAddress != null && !session.yourHomeAddress.isEmpty()) {
                newProfileObject.put("yourHomeAddress", session.yourHomeAddress);
            }

            // This screen has no input for yourWorkCompany, and none for license plates, license
            // state and expiry, or policy number and expiry further down. Those keys go out only
            // if the session already holds them.
            if (session.yourWorkCompany != null && !session.yourWorkCompany.isEmpty()) {
                newProfileObject.put("yourWorkCompany", session.yourWorkCompany);
            }

            if (session.yourWorkAddress != null && !session.yourWorkAddress.isEmpty()) {
                newProfileObject.put("yourWorkAddress", session.yourWorkAddress);
            }

            if (session.yourPhone != null && !session.yourPhone.isEmpty()) {
                newProfileObject.put("yourPhone", session.yourPhone);
            }

            if (session.yourEmail != null && !session.yourEmail.isEmpty()) {
                newProfileObject.put("yourEmail", session.yourEmail);
            }

            if (session.yourCCNum != null && !session.yourCCNum.isEmpty()) {
                newProfileObject.put("yourCCNum", session.yourCCNum);
            }

            if (session.yourCCExpiry != null && !session.yourCCExpiry.isEmpty()) {
                newProfileObject.put("yourCCExpiry", session.yourCCExpiry);
            }

            if (session.yourCCCvc != null && !session.yourCCCvc.isEmpty()) {
                newProfileObject.put("yourCCCvc", session.yourCCCvc);
            }

            if (session.yourCarMake != null && !session.yourCarMake.isEmpty()) {
                newProfileObject.put("yourCarMake", session.yourCarMake);
            }

            if (session.yourCarModel != null && !session.yourCarModel.isEmpty()) {
                newProfileObject.put("yourCarModel", session.yourCarModel);
            }

            if (session.yourCarColor != null && !session.yourCarColor.isEmpty()) {
                newProfileObject.put("yourCarColor", session.yourCarColor);
            }

            if (session.yourCarYear != null && !session.yourCarYear.isEmpty()) {
                newProfileObject.put("yourCarYear", session.yourCarYear);
            }

            if (session.yourCarLicensePlates != null && !session.yourCarLicensePlates.isEmpty()) {
                newProfileObject.put("yourCarLicensePlates", session.yourCarLicensePlates);
            }

            if (session.yourLicenseNumber != null && !session.yourLicenseNumber.isEmpty()) {
                newProfileObject.put("yourLicenseNumber", session.yourLicenseNumber);
            }

            if (session.yourLicenseState != null && !session.yourLicenseState.isEmpty()) {
                newProfileObject.put("yourLicenseState", session.yourLicenseState);
            }

            if (session.yourLicenseExpiry != null && !session.yourLicenseExpiry.isEmpty()) {
                newProfileObject.put("yourLicenseExpiry", session.yourLicenseExpiry);
            }

            if (session.yourInsuranceCompany != null && !session.yourInsuranceCompany.isEmpty()) {
                newProfileObject.put("yourInsuranceCompany", session.yourInsuranceCompany);
            }

            if (session.yourInsurancePolicyNumber != null && !session.yourInsurancePolicyNumber.isEmpty()) {
                newProfileObject.put("yourInsurancePolicyNumber", session.yourInsurancePolicyNumber);
            }

            if (session.yourInsurancePolicyExpiry != null && !session.yourInsurancePolicyExpiry.isEmpty()) {
                newProfileObject.put("yourInsurancePolicyExpiry", session.yourInsurancePolicyExpiry);
            }


        } catch (JSONException e) {
            // The error is printed and the method returns, so no request is sent and this screen
            // stays open.
            System.out.println(e);
            return;
        }

        System.out.println("sending in set profile");

        StringEntity newProfile;

        try {
            // The JSON text is encoded as UTF-8, so accented characters typed in the pt or es
            // forms are kept. The checked exception only arises for an unknown charset name.
            newProfile = new StringEntity(newProfileObject.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        // Replaces the content type header that the constructor set with a bare application/json.
        newProfile.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        // No Context is passed. The new handler is stored in the field, replacing the one from any
        // earlier save, so it stays reachable while its reply is pending.
        profileClient.post(null, ServerAddress.of("https://203.0.113.10/omw/dev/api.php/set/profile"), newProfile, "application/json", profileStatusHandler = new ProfileStatusHandler(this));

        // This navigation runs right after the request is queued, so SetupActivity opens whether
        // or not the save succeeds.
        Intent profileSettingsIntent = new Intent(this, SetupActivity.class);
        startActivity(profileSettingsIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before every findViewById below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // devLocale is not set in this activity. It must already be non-null before this point,
        // because calling matches on null would throw.
        session = Globals.getInstance();

        // String.matches tests the whole string as a regex, so only the exact code pt takes this
        // branch. Any language other than pt or es keeps the layout's own texts.
        if (session.devLocale.matches("pt")) {
            Button saveButton = (Button) this.findViewById(R.id.savebutton);
            saveButton.setText("Salvar");

            TextView you = (TextView) this.findViewById(R.id.you);
            you.setText("Pessoal:");

            TextView name = (TextView) this.findViewById(R.id.name);
            name.setText("Nome");
            // The edit fields get hints, not text, so the prefill further down can set their text
            // without clashing with the localized labels.
            TextView edName = (TextView) this.findViewById(R.id.yourname);
            edName.setHint("Seu Nome");

            TextView addressHome = (TextView) this.findViewById(R.id.addresshome);
            addressHome.setText("Endereço");
            TextView addrHome = (TextView) this.findViewById(R.id.homeaddress);
            addrHome.setHint("Residência");

            TextView addressWork = (TextView) this.findViewById(R.id.addresswork);
            addressWork.setText("Endereço");
            TextView addrWork = (TextView) this.findViewById(R.id.workaddress);
            addrWork.setHint("Trabalho");

            TextView phoneNum = (TextView) this.findViewById(R.id.phonenum);
            phoneNum.setText("Telefone");
            TextView edPhoneNum = (TextView) this.findViewById(R.id.phonenumber);
            edPhoneNum.setHint("Número de Telefone");

            // In the pt branch only the email hint is set. The emailaddr label keeps its layout
            // text here, while the es branch sets both.
            TextView addressEmail = (TextView) this.findViewById(R.id.addressemail);
            addressEmail.setHint("Endereço de Email");

            TextView payment = (TextView) this.findViewById(R.id.payment);
            payment.setText("Pagamento:");

            TextView cardNum = (TextView) this.findViewById(R.id.cardnum);
            cardNum.setText("Cartão");
            TextView edCardNum = (TextView) this.findViewById(R.id.creditcardnumber);
            edCardNum.setHint("Número do Cartão");

            TextView expiry = (TextView) this.findViewById(R.id.expirycard);
            expiry.setText("Validade");
            TextView edExpDate = (TextView) this.findViewById(R.id.cardexpiry);
            // MMAA is the pt hint for the card expiry field.
            edExpDate.setHint("MMAA");

            TextView carInfo = (TextView) this.findViewById(R.id.cartitle);
            carInfo.setText("Carro:");

            TextView carMake = (TextView) this.findViewById(R.id.carmaketext);
            carMake.setText("Marca");
            TextView edCarMake = (TextView) this.findViewById(R.id.carmake);
            edCarMake.setHint("Marca do Carro");

            TextView carModel = (TextView) this.findViewById(R.id.carmodeltext);
            carModel.setText("Modelo");
            TextView edCarModel = (TextView) this.findViewById(R.id.carmodel);
            edCarModel.setHint("Modelo do Carro");

            TextView carColor = (TextView) this.findViewById(R.id.carcolortext);
            carColor.setText("Cor");
            TextView edCarColor = (TextView) this.findViewById(R.id.carcolor);
            edCarColor.setHint("Cor do Carro");

            TextView carYear = (TextView) this.findViewById(R.id.caryeartext);
            carYear.setText("Ano");
            TextView edCarYear = (TextView) this.findViewById(R.id.caryear);
            edCarYear.setHint("Ano");

            TextView licenseInfo = (TextView) this.findViewById(R.id.licensetype);
            licenseInfo.setText("Carteira de Motorista");
            TextView edLicenseInfo = (TextView) this.findViewById(R.id.license);
            edLicenseInfo.setHint("Número");

            TextView insuranceInfo = (TextView) this.findViewById(R.id.insurancetype);
            insuranceInfo.setText("Seguro");
            TextView edInsuranceInfo = (TextView) this.findViewById(R.id.insurance);
            edInsuranceInfo.setHint("Seguradora");




        } else if (session.devLocale.matches("es")){
            Button saveButton = (Button) this.findViewById(R.id.savebutton);
            saveButton.setText("Guardar");

            TextView you = (TextView) this.findViewById(R.id.you);
            you.setText("Datos Personales:");

            TextView edName = (TextView) this.findViewById(R.id.yourname);
            edName.setHint("Tu Nombre");

            TextView name = (TextView) this.findViewById(R.id.name);
            name.setText("Nombre");

            TextView addressHome = (TextView) this.findViewById(R.id.addresshome);
            addressHome.setText("Dirección");
            TextView addrHome = (TextView) this.findViewById(R.id.homeaddress);
            addrHome.setHint("Dirección de casa");

            TextView addressWork = (TextView) this.findViewById(R.id.addresswork);
            addressWork.setText("Dirección");
            TextView addrWork = (TextView) this.findViewById(R.id.workaddress);
            addrWork.setHint("Dirección de trabajo");

            TextView phoneNum = (TextView) this.findViewById(R.id.phonenum);
            phoneNum.setText("Teléfono");
            TextView edPhoneNum = (TextView) this.findViewById(R.id.phonenumber);
            edPhoneNum.setHint("Numero de teléfono");

            // The es branch is the only place where the emailaddr label is set.
            TextView emailAddr = (TextView) this.findViewById(R.id.emailaddr);
            emailAddr.setText("Correo E.");
            TextView addressEmail = (TextView) this.findViewById(R.id.addressemail);
            addressEmail.setHint("Correo electrónico");

            TextView payment = (TextView) this.findViewById(R.id.payment);
            payment.setText("Forma de Pago:");

            TextView cardNum = (TextView) this.findViewById(R.id.cardnum);
            cardNum.setText("Tarjeta");
            TextView edCardNum = (TextView) this.findViewById(R.id.creditcardnumber);
            edCardNum.setHint("Numero de Tarjeto de Credito");

            TextView expiry = (TextView) this.findViewById(R.id.expirycard);
            expiry.setText("Expiración");

            TextView carInfo = (TextView) this.findViewById(R.id.cartitle);
            carInfo.setText("Información del Carro");

            TextView carMake = (TextView) this.findViewById(R.id.carmaketext);
            carMake.setText("Marca");
            TextView edCarMake = (TextView) this.findViewById(R.id.carmake);
            edCarMake.setHint("Marca de Carro");

            TextView carModel = (TextView) this.findViewById(R.id.carmodeltext);
            carModel.setText("Modelo");
            TextView edCarModel = (TextView) this.findViewById(R.id.carmodel);
            edCarModel.setHint("Modelo de Carro");

            TextView carColor = (TextView) this.findViewById(R.id.carcolortext);
            carColor.setText("Color");
            TextView edCarColor = (TextView) this.findViewById(R.id.carcolor);
            edCarColor.setHint("Color");

            TextView carYear = (TextView) this.findViewById(R.id.caryeartext);
            carYear.setText("Año");
            TextView edCarYear = (TextView) this.findViewById(R.id.caryear);
            edCarYear.setHint("Año");

            TextView licenseInfo = (TextView) this.findViewById(R.id.licensetype);
            licenseInfo.setText("Licencia");
            TextView edLicenseInfo = (TextView) this.findViewById(R.id.license);
            edLicenseInfo.setHint("Numero de Licencia");

            TextView insuranceInfo = (TextView) this.findViewById(R.id.insurancetype);
            insuranceInfo.setText("Seguro de Auto");
            TextView edInsuranceInfo = (TextView) this.findViewById(R.id.insurance);
            edInsuranceInfo.setHint("Compañia de Seguros");
        }


        // The prefill runs after relabelling. A field is written only when its session value is
        // non-null, so with no value it stays empty and shows its hint. The name falls back to
        // userName only when yourName is null; an empty yourName still wins over userName.
        if (session.yourName != null) {
            EditText yourName = (EditText) findViewById(R.id.yourname);
            yourName.setText(session.yourName);
        } else if (session.userName != null) {
            EditText yourName = (EditText) findViewById(R.id.yourname);
            yourName.setText(session.userName);
        }

        if (session.yourHomeAddress != null) {
            EditText yourHomeAddress = (EditText) findViewById(R.id.homeaddress);
            yourHomeAddress.setText(session.yourHomeAddress);
        }

        if (session.yourWorkAddress != null) {
            EditText yourWorkAddress = (EditText) findViewById(R.id.workaddress);
            yourWorkAddress.setText(session.yourWorkAddress);
        }

        if (session.yourPhone != null) {
            EditText yourPhoneNumber = (EditText) findViewById(R.id.phonenumber);
            yourPhoneNumber.setText(session.yourPhone);
        }

        if (session.yourEmail != null) {
            EditText yourEmailAddress = (EditText) findViewById(R.id.addressemail);
            yourEmailAddress.setText(session.yourEmail);
        }

        // Card number, expiry and CVC are restored the same way, so they reappear whenever the
        // session holds them.
        if (session.yourCCNum != null) {
            EditText yourCCnumber = (EditText) findViewById(R.id.creditcardnumber);
            yourCCnumber.setText(session.yourCCNum);
        }

        if (session.yourCCExpiry != null) {
            EditText yourCCexpiry = (EditText) findViewById(R.id.cardexpiry);
            yourCCexpiry.setText(session.yourCCExpiry);
        }

        if (session.yourCCCvc != null) {
            EditText yourCCcvcNumber = (EditText) findViewById(R.id.cvcnumber);
            yourCCcvcNumber.setText(session.yourCCCvc);
        }

        if (session.yourCarMake != null) {
            EditText yourCarMake = (EditText) findViewById(R.id.carmake);
            yourCarMake.setText(session.yourCarMake);
        }

        if (session.yourCarModel != null) {
            EditText yourCarModel = (EditText) findViewById(R.id.carmodel);
            yourCarModel.setText(session.yourCarModel);
        }

        if (session.yourCarColor != null) {
            EditText yourCarColor = (EditText) findViewById(R.id.carcolor);
            yourCarColor.setText(session.yourCarColor);
        }

        if (session.yourCarYear != null) {
            EditText yourCarYear = (EditText) findViewById(R.id.caryear);
            yourCarYear.setText(session.yourCarYear);
        }

        // The license number and insurance company are the only license and insurance values this
        // form both shows and restores.
        if (session.yourLicenseNumber != null) {
            EditText yourLicenseNumber = (EditText) findViewById(R.id.license);
            yourLicenseNumber.setText(session.yourLicenseNumber);
        }

        if (session.yourInsuranceCompany != null) {
            EditText yourInsuranceCompany = (EditText) findViewById(R.id.insurance);
            yourInsuranceCompany.setText(session.yourInsuranceCompany);
        }
    }


    /**
     * Returning true makes the inflated profile menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed but does nothing. Any other item is passed to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
