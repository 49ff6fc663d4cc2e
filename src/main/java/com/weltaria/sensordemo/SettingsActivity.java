/*
 * Lets the user edit a temperature range, a sound switch and a light or dark theme, all kept in
 * the private "BeaconGatewayPrefs" preferences file. onCreate loads the stored values, or
 * defaults, into the form. The save button validates the input, writes all four keys through one
 * editor, applies the theme and closes the screen. The splash screen reads the same theme_mode key
 * before it sets its layout.
 */
package com.weltaria.sensordemo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class SettingsActivity extends AppCompatActivity {

    private EditText etMinTemp, etMaxTemp;
    private CheckBox cbEnableSound;
    private RadioGroup rgTheme;
    private RadioButton rbLight, rbDark;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Mapeamento
        etMinTemp = findViewById(R.id.etMinTemp);
        etMaxTemp = findViewById(R.id.etMaxTemp);
        cbEnableSound = findViewById(R.id.cbEnableSound);
        rgTheme = findViewById(R.id.rgTheme);
        rbLight = findViewById(R.id.rbThemeLight);
        rbDark = findViewById(R.id.rbThemeDark);
        btnSave = findViewById(R.id.btnSaveSettings);

        SharedPreferences prefs = getSharedPreferences("BeaconGatewayPrefs", MODE_PRIVATE);

        // Carregar Valores Atuais
        float min = prefs.getFloat("min_temp", -50.0f);
        float max = prefs.getFloat("max_temp", 50.0f);
        boolean sound = prefs.getBoolean("enable_sound", true);
        int theme = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO);

        etMinTemp.setText(String.valueOf(min));
        etMaxTemp.setText(String.valueOf(max));
        cbEnableSound.setChecked(sound);

        // Any stored mode other than MODE_NIGHT_YES, including the default, selects the light
        // button.
        if (theme == AppCompatDelegate.MODE_NIGHT_YES) {
            rbDark.setChecked(true);
        } else {
            rbLight.setChecked(true);
        }

        // Salvar
        btnSave.setOnClickListener(v -> {
            try {
                // Empty or non-numeric text makes parseFloat throw, which the catch below turns
                // into a toast, with nothing saved.
                float newMin = Float.parseFloat(etMinTemp.getText().toString());
                float newMax = Float.parseFloat(etMaxTemp.getText().toString());
                boolean newSound = cbEnableSound.isChecked();

                int newTheme = rbDark.isChecked() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;

                // Equal bounds are rejected too, so min 20 and max 20 keep the screen open without
                // writing.
                if (newMin >= newMax) {
                    Toast.makeText(this, "A mínima deve ser menor que a máxima!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Grava
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("min_temp", newMin);
                editor.putFloat("max_temp", newMax);
                editor.putBoolean("enable_sound", newSound);
                editor.putInt("theme_mode", newTheme);
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so readers in this process see the new values immediately.
                editor.apply();

                // Aplica Tema
                AppCompatDelegate.setDefaultNightMode(newTheme);

                Toast.makeText(this, "Configurações salvas!", Toast.LENGTH_SHORT).show();
                finish();

            } catch (NumberFormatException e) {
                Toast.makeText(this, "Digite valores válidos!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
