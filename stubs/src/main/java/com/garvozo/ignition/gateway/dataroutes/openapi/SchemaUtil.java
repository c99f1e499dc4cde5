/* Stand-in for the Ignition gateway's SchemaUtil: builds the JSON schema of a settings type for its web form. */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchemaUtil {

    private SchemaUtil() {
    }

    /**
     * The JSON schema ("type": "object") of a record or class: one property per record component (or instance field),
     * nested records as nested objects, enums as string enums. The form annotations become "title", "description",
     * "default", "required", "x-form-field" and "x-form-category".
     */
    public static JsonObject fromType(Class<?> type) {
        return objectSchema(type, new HashSet<>());
    }

    private static JsonObject objectSchema(Class<?> type, Set<Class<?>> visiting) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        if (!visiting.add(type)) {
            return schema;
        }

        JsonObject properties = new JsonObject();
        JsonArray required = new JsonArray();
        boolean anyRequired = false;

        for (Member member : members(type)) {
            JsonObject property = propertySchema(member.type(), visiting);
            annotate(property, member.element(), member.type());
            properties.add(member.name(), property);

            if (member.element().isAnnotationPresent(Required.class)) {
                required.add(member.name());
                anyRequired = true;
            }
        }

        schema.add("properties", properties);
        if (anyRequired) {
            schema.add("required", required);
        }

        visiting.remove(type);
        return schema;
    }

    private static JsonObject propertySchema(Class<?> type, Set<Class<?>> visiting) {
        if (type == boolean.class || type == Boolean.class) {
            return simple("boolean");
        }
        if (type == int.class || type == long.class || type == short.class || type == byte.class
            || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class) {
            return simple("integer");
        }
        if (type == float.class || type == double.class || Number.class.isAssignableFrom(type)) {
            return simple("number");
        }
        if (type == String.class || type == char.class || type == Character.class) {
            return simple("string");
        }
        if (type.isEnum()) {
            JsonObject schema = simple("string");
            JsonArray values = new JsonArray();
            for (Object constant : type.getEnumConstants()) {
                values.add(((Enum<?>) constant).name());
            }
            schema.add("enum", values);
            return schema;
        }
        if (type.isArray()) {
            JsonObject schema = simple("array");
            schema.add("items", propertySchema(type.getComponentType(), visiting));
            return schema;
        }
        if (Collection.class.isAssignableFrom(type)) {
            return simple("array");
        }
        if (Map.class.isAssignableFrom(type) || type == Object.class) {
            return simple("object");
        }
        return objectSchema(type, visiting);
    }

    private static void annotate(JsonObject property, AnnotatedElement element, Class<?> type) {
        Label label = element.getAnnotation(Label.class);
        if (label != null) {
            property.addProperty("title", label.value());
        }
        Description description = element.getAnnotation(Description.class);
        if (description != null) {
            property.addProperty("description", description.value());
        }
        DefaultValue defaultValue = element.getAnnotation(DefaultValue.class);
        if (defaultValue != null) {
            addDefault(property, defaultValue.value(), type);
        }
        FormField formField = element.getAnnotation(FormField.class);
        if (formField != null) {
            property.addProperty("x-form-field", formField.value().name());
        }
        FormCategory category = element.getAnnotation(FormCategory.class);
        if (category != null) {
            property.addProperty("x-form-category", category.value());
        }
    }

    private static void addDefault(JsonObject property, String value, Class<?> type) {
        try {
            if (type == boolean.class || type == Boolean.class) {
                property.addProperty("default", (Boolean) TypeUtilities.coerce(value, Boolean.class));
                return;
            }
            if (type.isPrimitive() && type != char.class || Number.class.isAssignableFrom(type)) {
                Object number = TypeUtilities.coerce(value, type);
                property.addProperty("default", (Number) number);
                return;
            }
        } catch (ClassCastException e) {
            // not a value of the type: keep the text
        }
        property.addProperty("default", value);
    }

    private static JsonObject simple(String jsonType) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", jsonType);
        return schema;
    }

    private record Member(String name, Class<?> type, AnnotatedElement element) {
    }

    private static List<Member> members(Class<?> type) {
        List<Member> members = new ArrayList<>();
        if (type.isRecord()) {
            for (RecordComponent component : type.getRecordComponents()) {
                members.add(new Member(component.getName(), component.getType(), component));
            }
        } else {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    members.add(new Member(field.getName(), field.getType(), field));
                }
            }
        }
        return members;
    }
}
