// Stand-in for the Mapbox Maps SDK for Android's Expression: an operator with its arguments, which the stand-in can
// evaluate against a feature (get, literal, to-number, to-boolean, ==, >=, step) to apply layer filters.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Objects;

/**
 * Builds style expressions as an operator with its arguments, and evaluate walks them recursively
 * against one feature's properties, turning values into doubles through number wherever an
 * operator compares or steps.
 */
public class Expression {

    public static class Stop {
        private final Object input, output;

        public Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }

    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression toBool(Expression input) {
        return new Expression("to-boolean", input);
    }

    public static Expression eq(Expression compareOne, Object compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression gte(Expression compareOne, Expression compareTwo) {
        return new Expression(">=", compareOne, compareTwo);
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        return new Expression("step", input, defaultOutput, stops);
    }

    // this expression's value for a feature (null for an operator the stand-in does not know)
    public Object evaluate(Feature feature) {
        switch (operator) {
            case "literal":
                return arguments[0];
            case "get":
                JsonElement property = feature.getProperty((String) arguments[0]);
                if (property == null || !property.isJsonPrimitive())
                    return null;
                JsonPrimitive primitive = property.getAsJsonPrimitive();
                return primitive.isNumber() ? (Object) primitive.getAsDouble() : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
            case "to-number":
                return number(value(arguments[0], feature));
            case "to-boolean":
                Object v = value(arguments[0], feature);
                // A NaN number counts as true here, whereas the style spec's to-boolean gives
                // false for NaN.
                return v instanceof Boolean ? v : v instanceof Number ? number(v) != 0 : v instanceof String && !((String) v).isEmpty();
            case "==":
                Object a = value(arguments[0], feature), b = value(arguments[1], feature);
                return a instanceof Number && b instanceof Number ? number(a) == number(b) : Objects.equals(a, b);
            case ">=":
                return number(value(arguments[0], feature)) >= number(value(arguments[1], feature));
            case "step":
                double in = number(value(arguments[0], feature));
                Object out = value(arguments[1], feature);
                for (Stop stop : (Stop[]) arguments[2]) {
                    if (in >= number(stop.input))
                        out = value(stop.output, feature);
                }
                return out;
            default:
                return null;
        }
    }

    private static Object value(Object argument, Feature feature) {
        return argument instanceof Expression ? ((Expression) argument).evaluate(feature) : argument;
    }

    private static double number(Object value) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            // Text that does not parse becomes 0 here, where the style spec's to-number raises an
            // evaluation error instead.
            return 0;
        }
    }
}
