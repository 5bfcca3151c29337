/*
 * Loads the permission file once per class loader into an unmodifiable map from entity number to
 * permission items, and serves it through a lazily built singleton. The first getInstance call
 * reads and parses the file; later calls return the same object.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDBizException;

/**
 * 权限文件：各菜单实体下定义的功能权限项（resources/permission/bcm_funcperm.properties，实体=权限项,权限项…），读取一次
 */
public class BcmPermSingleModel {

    private static final String RESOURCE = "permission/bcm_funcperm.properties";

    /**
     * volatile makes a fully built instance visible to other threads in the double-checked locking
     * of getInstance.
     */
    private static volatile BcmPermSingleModel instance;

    private final Map<String, List<String>> permByEntity;

    private BcmPermSingleModel(Map<String, List<String>> permByEntity) {
        this.permByEntity = Collections.unmodifiableMap(permByEntity);
    }

    public static BcmPermSingleModel getInstance() {
        if (instance == null) {
            synchronized (BcmPermSingleModel.class) {
                if (instance == null) {
                    // If load throws, instance stays null and the next call tries again.
                    instance = new BcmPermSingleModel(load());
                }
            }
        }
        return instance;
    }

    /**
     * Entity number -> the permission items defined on it.
     */
    public Map<String, List<String>> getPermbyentity() {
        return permByEntity;
    }

    private static Map<String, List<String>> load() {
        Properties props = new Properties();
        try (InputStream in = BcmPermSingleModel.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new KDBizException("permission file not found: " + RESOURCE);
            }
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("permission file unreadable: " + RESOURCE + " " + e.getMessage());
        }
        // Keys follow the order of stringPropertyNames, not the order in the file.
        Map<String, List<String>> map = new LinkedHashMap<>(props.size());
        for (String entity : props.stringPropertyNames()) {
            List<String> items = new ArrayList<>(8);
            // Items are trimmed and blanks dropped, e.g. "a, ,b " gives [a, b]; an entity with an
            // empty value gets an empty list.
            for (String item : props.getProperty(entity).split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
            map.put(entity, items);
        }
        return map;
    }
}
