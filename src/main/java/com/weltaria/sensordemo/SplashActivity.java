package com.weltaria.sensordemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // --- LÓGICA DO TEMA (MODO ESCURO/CLARO) ---
        // Lê o modo salvo antes de carregar a tela
        SharedPreferences prefs = getSharedPreferences("BeaconGatewayPrefs", MODE_PRIVATE);
        // The night mode is set before super.onCreate so the very first inflation already uses the
        // saved theme.
        int savedMode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO); // Padrão: Claro
        AppCompatDelegate.setDefaultNightMode(savedMode);
        // ------------------------------------------

        super.onCreate(savedInstanceState);

        // Define o layout
        setContentView(R.layout.activity_splash);

        // Handler para esperar 3 segundos (Splash Screen)
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // 1. Verifica se está logado
                SharedPreferences session = getSharedPreferences("DriverSession", MODE_PRIVATE);
                // A missing flag counts as logged out.
                boolean isLogado = session.getBoolean("isLoggedIn", false);

                Intent intent;

                // 2. Decide para onde ir
                if (!isLogado) {
                    // --- CASO NÃO ESTEJA LOGADO ---
                    // Vai direto para o Login
                    intent = new Intent(SplashActivity.this, LoginActivity.class);
                } else {
                    // --- CASO JÁ ESTEJA LOGADO ---
                    // Vai direto para a Tela Principal (Scanner)
                    intent = new Intent(SplashActivity.this, DeviceScanActivity.class);
                }

                startActivity(intent);
                finish(); // Mata a splash para não voltar
            } catch (Exception e) {
                // Any failure is only printed, so the app stays on the splash screen with no
                // navigation.
                e.printStackTrace();
            }
        }, 3000); // 3 Segundos
    }
}
