// Rule library: functions rule scripts and converted formulas call.
function END() {
}
function IF(condition, whenTrue, whenFalse) {
    return condition ? whenTrue : whenFalse;
}
function AND() {
    for (var i = 0; i < arguments.length; i++) {
        if (!arguments[i]) {
            return false;
        }
    }
    return true;
}
function OR() {
    for (var i = 0; i < arguments.length; i++) {
        if (arguments[i]) {
            return true;
        }
    }
    return false;
}
function NOT(value) {
    return !value;
}
function ABS(value) {
    return Math.abs(value);
}
function ROUND(value, digits) {
    var f = Math.pow(10, digits || 0);
    return Math.round(value * f) / f;
}
function LEN(value) {
    return value == null ? 0 : String(value).length;
}
