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
    // Halves round away from zero, as the spreadsheet ROUND does: ROUND(-2.5) is -3.
    var f = Math.pow(10, digits || 0);
    return (value < 0 ? -1 : 1) * Math.round(Math.abs(value) * f) / f;
}
function LEN(value) {
    return value == null ? 0 : String(value).length;
}
// Rule functions on the run's context (ctx); each call's arguments are checked first.
var __RULES = null;
function __rules() {
    if (__RULES == null) {
        __RULES = Packages.kd.epm.epbs.business.rules.function.RuleFunctionManager.create(ctx);
    }
    return __RULES;
}
function __ARGS(args) {
    var array = java.lang.reflect.Array.newInstance(java.lang.Object, args.length);
    for (var i = 0; i < args.length; i++) {
        array[i] = args[i];
    }
    return array;
}
function SCOPE() {
    return __rules().scope(__ARGS(arguments));
}
function RUNS() {
    return __rules().runs(__ARGS(arguments));
}
function CLEAR() {
    return __rules().clear(__ARGS(arguments));
}
