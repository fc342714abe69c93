package org.example.cache;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.AbstractJsonTypeHandler;

import lombok.Data;
import org.json.JSONObject;

/**
 * autoResultMap lets the type handler on context also apply when rows are read back.
 */
@TableName(autoResultMap = true)
@Data
public class CacheContext {
    @TableField(typeHandler = JsonObjectTypeHandler.class)
    private JSONObject context;

    @Override
    public String toString() {
        return "Cache(context=" + getContext() + ")";
    }

    /**
     * Stores the context as its JSON text and reads it back with org.json, which keeps its keys
     * and values; Jackson would take the JSONObject for a plain bean.
     */
    public static class JsonObjectTypeHandler extends AbstractJsonTypeHandler<JSONObject> {
        @Override
        protected JSONObject parse(String json) {
            return new JSONObject(json);
        }

        @Override
        protected String toJson(JSONObject obj) {
            return obj.toString();
        }
    }
}
