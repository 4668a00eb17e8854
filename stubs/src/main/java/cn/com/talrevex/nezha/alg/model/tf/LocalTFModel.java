/*
 * Stand-in for the maker's TensorFlow model loader, which no registry serves.
 * A model store on disk: under the directory that the system property "tf.model.root" names, a
 * folder per tfKey holds numbered version folders, and the last version is the highest number.
 */
package cn.com.talrevex.nezha.alg.model.tf;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class LocalTFModel {

    public static final String ROOT_PROPERTY = "tf.model.root";

    /**
     * The loaded version folder, null when nothing is loaded.
     */
    private File modelDir;

    /**
     * Loads the highest version of the key; throws when the key has none.
     */
    public void loadModel(String tfKey) throws FileNotFoundException {
        Long lastVersion = getLastVersion(tfKey);
        if (lastVersion == null) {
            throw new FileNotFoundException("no model version for " + tfKey);
        }
        modelDir = new File(keyDir(tfKey), String.valueOf(lastVersion));
    }

    /**
     * The highest numbered version folder of the key, or null when there is none.
     */
    public Long getLastVersion(String tfKey) {
        File[] versionDirs = keyDir(tfKey).listFiles(File::isDirectory);
        if (versionDirs == null) {
            return null;
        }
        return Arrays.stream(versionDirs).map(File::getName).filter(StringUtils::isNumeric)
                .map(Long::valueOf).max(Long::compare).orElse(null);
    }

    public String getVersion() {
        return modelDir == null ? null : modelDir.getName();
    }

    public void close() {
        modelDir = null;
    }

    private static File keyDir(String tfKey) {
        return new File(System.getProperty(ROOT_PROPERTY, "."), tfKey);
    }
}
