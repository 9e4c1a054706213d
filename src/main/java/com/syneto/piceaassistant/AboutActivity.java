/*
 * Screen showing the app's version and its bundled third-party libraries, each with license type
 * and full license text. onCreate fills the version line, then createDependencyList inflates one
 * row per entry from getProjectDependencies into the dependency_list container. Each row's license
 * text is read from the app's assets at the path stored in its Dependency.
 */
package com.syneto.piceaassistant;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class AboutActivity extends BaseActivity {

    private static final String CLASS_NAME = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView imageView = findViewById(R.id.about_image);
        imageView.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.LIGHTEN);

        TextView textView = findViewById(R.id.version_text_view);
        // version_title is formatted with the version name first and the numeric version code
        // second.
        textView.setText(getString(R.string.version_title, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        createDependencyList();
    }

    private void createDependencyList() {

        LinearLayout linearLayout = findViewById(R.id.dependency_list);
        LayoutInflater inflater = getLayoutInflater();
        List<Dependency> dependencies = getProjectDependencies();

        for (Dependency dependency : dependencies) {

            // Passing the container with attachToRoot false applies the row's XML layout params
            // while addView attaches it afterwards.
            View dependencyView = inflater.inflate(R.layout.dependency_layout, linearLayout, false);

            TextView textView = dependencyView.findViewById(R.id.project_name);
            textView.setText(dependency.getProjectName());

            textView = dependencyView.findViewById(R.id.license_type);
            String licenseTypeText = getString(R.string.license_type_title, dependency.getLicenseType());
            textView.setText(licenseTypeText);

            textView = dependencyView.findViewById(R.id.license_text);
            // A license that fails to load is null, which TextView shows as empty text.
            textView.setText(dependency.getLicenseData(getAssets()));

            linearLayout.addView(dependencyView);
        }
    }

    private List<Dependency> getProjectDependencies() {

        // Paths are relative to the assets folder; a new library needs an entry here and an asset
        // file at its path.
        Dependency[] dependencies = {
                new Dependency("CameraView", "MIT", "licenses/cameraview"),
                new Dependency("socket-io-client", "MIT", "licenses/socket-io"),
                new Dependency("tensorflow-lite", "Apache-2.0", "licenses/tensorflow"),
                new Dependency("commons-codec", "Apache-2.0", "licenses/commons-codec"),
        };

        // Arrays.asList returns a fixed-size list backed by this array.
        return Arrays.asList(dependencies);
    }

    /**
     * Holds one library's display name, license name and the asset path of its license text.
     */
    private static class Dependency {

        private String projectName;
        private String licenseType;
        private String licensePath;

        Dependency(String names, String type, String path) {

            projectName = names;
            licenseType = type;
            licensePath = path;
        }

        String getProjectName() {

            return projectName;
        }

        String getLicenseType() {

            return licenseType;
        }

        /**
         * Reads the asset one byte at a time and turns each byte into the char with the same code,
         * which reproduces ASCII text exactly. Returns null when the asset can't be opened or
         * read.
         */
        String getLicenseData(AssetManager assets) {

            StringBuilder builder = new StringBuilder();
            try (InputStream inputStream = assets.open(licensePath)) {

                int i;
                while ((i = inputStream.read()) != -1) builder.append((char) i);

            } catch (IOException e) {

                e.printStackTrace();

                return null;
            }

            return builder.toString();
        }
    }
}
