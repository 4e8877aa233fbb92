/*
 * Player screen that inflates its view binding and sets its root as the content view.
 */
package fr.dalroza.tv.ui.player;

import android.os.Bundle;

import fr.dalroza.tv.databinding.ActivityModernPlayerBinding;
import fr.dalroza.tv.ui.common.DisplayActivity;

public class ModernPlayerActivity extends DisplayActivity {
    private ActivityModernPlayerBinding binding;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityModernPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }
}
