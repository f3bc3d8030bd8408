// cordova.plugins.fkmobile: pages call the plugin's actions with cordova.exec(ok, fail, "FKMobilePlugin", action, args).
// The native side raises page events through fireEvent, e.g. "varsel-db" and "varsel-push".
module.exports = {
    fireEvent: function (type) {
        var args = Array.prototype.slice.call(arguments, 1);
        var event = document.createEvent('Events');
        event.initEvent(type, false, false);
        event.args = args;
        event.detail = args[0];
        document.dispatchEvent(event);
    }
};
