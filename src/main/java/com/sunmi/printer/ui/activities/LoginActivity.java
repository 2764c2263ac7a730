package com.sunmi.printer.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.printer.R;
import com.sunmi.printer.databinding.ActivityLoginBinding;
import com.sunmi.printer.models.User;
import com.sunmi.printer.services.AuthService;

/**
 * Inicio de sesión y registro. Con éxito se abre MainActivity y esta pantalla se cierra.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    private ActivityLoginBinding binding;
    private AuthService authService;
    private boolean registerMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        authService = new AuthService(this);

        binding.loginButton.setText(R.string.login_button);
        binding.registerButton.setText(R.string.register_button);
        binding.loginButton.setOnClickListener(v -> submit(false));
        binding.registerButton.setOnClickListener(v -> submit(true));
        // Alterna entre modo login y modo registro
        binding.registerLink.setOnClickListener(v -> setRegisterMode(!registerMode));
        setRegisterMode(false);
    }

    private void setRegisterMode(boolean register) {
        registerMode = register;
        setTitle(register ? R.string.register_title : R.string.login_title);
        binding.loginButton.setVisibility(register ? View.GONE : View.VISIBLE);
        binding.registerButton.setVisibility(register ? View.VISIBLE : View.GONE);
        binding.registerLink.setText(register ? "¿Ya tienes cuenta? Inicia sesión" : "¿No tienes cuenta? Regístrate");
    }

    private void submit(boolean register) {
        String email = binding.emailEditText.getText().toString().trim();
        String password = binding.passwordEditText.getText().toString();
        boolean valid = true;
        if (email.isEmpty()) {
            binding.emailEditText.setError("Ingresa tu email");
            valid = false;
        }
        if (password.isEmpty()) {
            binding.passwordEditText.setError("Ingresa tu contraseña");
            valid = false;
        }
        if (!valid) {
            return;
        }

        setLoading(true);
        AuthService.AuthCallback callback = new AuthService.AuthCallback() {
            @Override
            public void onSuccess(User user) {
                Log.d(TAG, register ? "Registro exitoso" : "Login exitoso");
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(String message) {
                setLoading(false);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        };

        if (register) {
            // El layout no tiene campo de usuario: se usa la parte del email antes de '@'
            authService.register(email, email.split("@")[0], password, callback);
        } else {
            authService.login(email, password, callback);
        }
    }

    private void setLoading(boolean loading) {
        binding.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        binding.loginButton.setEnabled(!loading);
        binding.registerButton.setEnabled(!loading);
    }
}
