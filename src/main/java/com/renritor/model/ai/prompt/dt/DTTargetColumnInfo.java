package com.renritor.model.ai.prompt.dt;

/**
 * One column in the model's reply; field names are the JSON keys Gson binds.
 */
public record DTTargetColumnInfo(String name, String targetDataType, String targetDataTypeFullName) {
}
