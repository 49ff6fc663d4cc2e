/*
 * Accepts any e-mail and password that are both filled in, records a logged-in session with the
 * e-mail in the private DriverSession preferences, and moves on to the beacon list. The password
 * only has to be non-empty.
 */
package com.weltaria.sensordemo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The driver's session is kept on the phone (DriverSession prefs): no account server is named.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        EditText edtEmail = findViewById(R.id.edtEmail);
        EditText edtSenha = findViewById(R.id.edtSenha);
        Button btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> {
            // The e-mail is trimmed, so an e-mail of spaces alone counts as empty; the password is
            // taken exactly as typed.
            String email = edtEmail.getText().toString().trim();
            String senha = edtSenha.getText().toString();
            if (email.isEmpty() || senha.isEmpty()) {
                Toast.makeText(this, "Preencha e-mail e senha!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Lido pela SplashActivity para pular o login
            getSharedPreferences("DriverSession", MODE_PRIVATE).edit()
                    .putBoolean("isLoggedIn", true)
                    .putString("email", email)
                    .apply();

            // finish() takes the login screen off the back stack, so Back from the list does not
            // return to it.
            startActivity(new Intent(this, DeviceScanActivity.class));
            finish();
        });
    }
}
