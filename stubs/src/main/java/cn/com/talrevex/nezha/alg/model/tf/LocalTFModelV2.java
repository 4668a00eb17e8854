/*
 * Stand-in for the maker's second TensorFlow model loader, which no registry serves: the same
 * model store on disk as LocalTFModel, with the last version asked statically and given as text.
 */
package cn.com.talrevex.nezha.alg.model.tf;

import java.io.FileNotFoundException;
import java.util.Objects;

public class LocalTFModelV2 {

    private final LocalTFModel model = new LocalTFModel();

    public void loadModel(String tfKey) throws FileNotFoundException {
        model.loadModel(tfKey);
    }

    public static String getLastVersion(String tfKey) {
        return Objects.toString(new LocalTFModel().getLastVersion(tfKey), null);
    }

    public String getVersion() {
        return model.getVersion();
    }

    public void close() {
        model.close();
    }
}
