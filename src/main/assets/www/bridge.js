/*
 * What every page shares: the app's JavaScript interface and pushes.
 * Android.exec(plugin, action, argsJson, key) (app.jsbridge.PluginRouter) answers at once when the plugin finished,
 * else later: the app then calls jsBridge.dequeue(), which reads JsBridgeContext.dequeue() until it is empty.
 * The app's pushes arrive as RxQueue.queue(kind, json) (WebViewFragment.invokeJs).
 */
var jsBridge = (function () {
    var pending = {}, seq = 0;
    function message(m) {
        try { return JSON.parse(m); } catch (e) { return m; }
    }
    function settle(answer, p) {
        (answer.isSuccess ? p.resolve : p.reject)(message(answer.message));
    }
    return {
        /** Runs a plugin action (plugin "NF" unless named); a promise of its answer. */
        exec: function (action, args, plugin) {
            return new Promise(function (resolve, reject) {
                var key = "cb" + (++seq);
                var raw = Android.exec(plugin || "NF", action, JSON.stringify(args || []), key);
                if (!raw) { reject("The app did not take " + action); return; }
                var answer = JSON.parse(raw);
                if (answer.finished) settle(answer, { resolve: resolve, reject: reject });
                else pending[key] = { resolve: resolve, reject: reject };
            });
        },
        dequeue: function () {
            var raw;
            while ((raw = JsBridgeContext.dequeue())) {
                var answer = JSON.parse(raw), p = pending[answer.messageKey];
                if (p) { delete pending[answer.messageKey]; settle(answer, p); }
            }
        }
    };
})();

var RxQueue = {
    handlers: {},
    on: function (kind, handler) { this.handlers[kind] = handler; },
    queue: function (kind, json) {
        var handler = this.handlers[kind];
        if (handler) handler(json);
    }
};

/** The page's query parameters, as the fragment put them in its address. */
var page = (function () {
    var p = {};
    new URLSearchParams(location.search).forEach(function (v, k) { p[k] = v; });
    return p;
})();

/** A call to the responder server with the app's address and headers (NF getCommunicationParams). */
function serverCall(path, body) {
    return jsBridge.exec("getCommunicationParams").then(function (comm) {
        var url = comm.ApiPath.replace(/\/$/, "") + "/api/" + page.app_locale + "/" + path;
        var init = { headers: comm.Header };
        if (body !== undefined) {
            init.method = "POST";
            init.body = JSON.stringify(body);
            init.headers["Content-Type"] = "application/json";
        }
        return fetch(url, init).then(function (r) {
            if (!r.ok) throw new Error(path + ": " + r.status);
            return r.text().then(function (t) { return t ? JSON.parse(t) : null; });
        });
    });
}

/** The user's open incidents: MobileApp/QueryDashboard's incident items, each with its details (NF getIncidentDataFromApi). */
function userIncidents() {
    var org = page.orgId;
    return serverCall("MobileApp/QueryDashboard/json/" + org + "/" + org + "?MobileUserId=" + page.userId).then(function (r) {
        var items = (r.DashboardQueryResponseItems || []).filter(function (i) { return i.DashboardQueryResponseItemType === 1; });
        return Promise.all(items.map(function (i) {
            return jsBridge.exec("getIncidentDataFromApi", [String(i.IncidentId)]).then(function (q) {
                return { id: i.IncidentId, item: i, details: q.IncidentQueryResponses[0] };
            }, function () { return { id: i.IncidentId, item: i, details: null }; });
        }));
    });
}

function detailsData(details) {
    return details ? details.IncidentDetailsSection.IncidentDetailsData : {};
}

function openIncident(id) {
    jsBridge.exec("switchToScreen", ["responder", id]);
}

function text(tag, value) {
    var e = document.createElement(tag);
    e.textContent = value == null ? "" : value;
    return e;
}
