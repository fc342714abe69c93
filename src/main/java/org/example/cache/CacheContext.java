package org.example.cache;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;

import lombok.Data;
import org.json.JSONObject;

/**
 * autoResultMap lets the Jackson type handler on context also apply when rows are read back.
 */
@TableName(autoResultMap = true)
@Data
public class CacheContext {
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JSONObject context;

    @Override
    public String toString() {
        return "Cache(context=" + getContext() + ")";
    }
}
