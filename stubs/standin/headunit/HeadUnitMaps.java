/*
 * Stand-in for the car head unit's installed NDS maps: the products and regions it holds, written as its map meta
 * data folder, which it hands to the phone over IDX (nds.get_map_meta_data). The folder holds
 * nds_meta_data/ROOT.NDS; in this stand-in that NDS root database is JSON text rather than SQLite:
 *   {"free_space":bytes,"used_space":bytes,"products":[{"name","product_group_id","product_id","supplier_id",
 *    "baseline_id","version_id","version_name","release_date","product_type_mask",
 *    "regions":[{"id","name","size","bbox":[south,west,north,east]}]}]}
 * used_space is the sum of the region sizes.
 */
package standin.headunit;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HeadUnitMaps {

    private final JsonObject mProduct = new JsonObject();
    private final JsonArray mRegions = new JsonArray();
    private final long mFreeSpace;

    /** One navigation product of the given version, with free space left on the head unit. */
    public HeadUnitMaps(String productName, int productId, int versionId, String versionName, String releaseDate,
                        long freeSpace) {
        mFreeSpace = freeSpace;
        mProduct.addProperty("name", productName);
        mProduct.addProperty("product_group_id", 1);
        mProduct.addProperty("product_id", productId);
        mProduct.addProperty("supplier_id", 1);
        mProduct.addProperty("baseline_id", 1);
        mProduct.addProperty("version_id", versionId);
        mProduct.addProperty("version_name", versionName);
        mProduct.addProperty("release_date", releaseDate);
        mProduct.addProperty("product_type_mask", 1);
        mProduct.add("regions", mRegions);
    }

    /** An installed region and its bounding box. */
    public HeadUnitMaps region(int id, String name, long size, double south, double west, double north, double east) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("name", name);
        r.addProperty("size", size);
        JsonArray box = new JsonArray();
        box.add(south);
        box.add(west);
        box.add(north);
        box.add(east);
        r.add("bbox", box);
        mRegions.add(r);
        return this;
    }

    public JsonObject toJson() {
        long used = 0;
        for (JsonElement r : mRegions) {
            used += r.getAsJsonObject().get("size").getAsLong();
        }
        JsonObject root = new JsonObject();
        root.addProperty("free_space", mFreeSpace);
        root.addProperty("used_space", used);
        JsonArray products = new JsonArray();
        products.add(mProduct);
        root.add("products", products);
        return root;
    }

    /** Writes the meta data folder (replacing its ROOT.NDS). */
    public void writeTo(File metaDataFolder) throws IOException {
        File nds = new File(metaDataFolder, "nds_meta_data");
        if (!nds.isDirectory() && !nds.mkdirs()) {
            throw new IOException("cannot create " + nds);
        }
        try (OutputStream out = new FileOutputStream(new File(nds, "ROOT.NDS"))) {
            out.write(new GsonBuilder().setPrettyPrinting().create().toJson(toJson())
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
