package io.draveza.service.main.util;

/**
 * JavaScript source strings meant to run inside a WebView page. GET_ID_SCRIPT calls isCheckEvent,
 * defined in TOUCH_HANDLER_SCRIPT, and dravezaGetHashForId, defined in HASH_ID_SCRIPT. All three
 * must be defined before a touch or list script runs. A touch that ends within 10 CSS pixels of
 * its start counts as a click; touchcancel is handled like touchend, and both reset the start
 * point. The click hook marks elements that register a 'click' listener, and removing any listener
 * clears that mark. The id lookup checks the element and at most two ancestors, follows a label's
 * 'for' target, and uses the element id or else a hash of its outerHTML. The hash computes 31 *
 * hash + char code over UTF-16 units, kept to 32 bits, which is the same arithmetic as Java's
 * String.hashCode; "ab" gives "3105".
 */
public class JsScripts {
    /**
     * Must match the window.draveza_interface object that every script calls. The JavaScript
     * interface has to be registered under exactly this name.
     */
    public static String INTERFACE_NAME = "draveza_interface";
    // JS ended with ";"
    // get touch position
    public static String TOUCH_HANDLER_SCRIPT = "var draveza_x_down = null;" +
            "var draveza_y_down = null;" +

            "document.addEventListener('touchstart', draveza_handle_touch_start, false);" +
            "document.addEventListener('touchend', draveza_handle_touch_end, false);" +
            "document.addEventListener('touchcancel', draveza_handle_touch_cancel, false);" +

            // object
            "function isCheckEvent(object) {" +
            "var children = object.children;" +
            "var totalWidth = object.offsetWidth;" +
            "var totalHeight = object.offsetHeight;" +
            "for (var i = 0; i < children.length; i++) {" +
            "totalWidth += children[i].offsetWidth;" +
            "totalHeight += children[i].offsetHeight;" +
            "}" +
            "if(object != null && object !== document.body && totalWidth > 0 && totalHeight > 0 && (object.getAttribute('href') || object.getAttribute('href') == '' || typeof object.onclick == 'function' || object.isDravezaClick || object.tagName == 'INPUT')) {" +
            "return true;" +
            "} " +
            "else if(object != null && object !== document.body && object.getAttribute('for')){" +
            "var draveza_for_id = document.getElementById(object.getAttribute('for'));" +
            "if(draveza_for_id && draveza_for_id.tagName == 'INPUT') {" +
            "return true;" +
            "} else {" +
            "return false;" +
            "}" +
            "} " +
            "else {" +
            "return false;}" +
            "}" +
            // object end

            "function draveza_handle_touch_cancel(evt) {" +
            "if ( draveza_x_down == null || draveza_y_down == null ) {" +
            "return;" +
            "}" +
            "var xUp = evt.changedTouches[0].clientX;" +
            "var yUp = evt.changedTouches[0].clientY;" +
            "var disX = Math.abs(xUp - draveza_x_down);" +
            "var disY = Math.abs(yUp - draveza_y_down);" +
            "var distance = Math.sqrt(disX * disX + disY * disY);" +
            "if(distance < 10) {" +
            "var draveza_obj = evt.changedTouches[0].target;" +
            "var draveza_id = dravezaGetIdForEventObject(draveza_obj);" +
            "if(draveza_id) {" +
            "window.draveza_interface.clickObject(draveza_id, draveza_x_down, draveza_y_down, xUp, yUp, draveza_obj.offsetLeft, draveza_obj.offsetTop, draveza_obj.offsetWidth, draveza_obj.offsetHeight);" +
            "} else {" +
            "window.draveza_interface.clickNoObject(draveza_x_down, draveza_y_down, xUp, yUp);" +
            "}" +
            "} else {" +
            "window.draveza_interface.clickNoObject(draveza_x_down, draveza_y_down, xUp, yUp);" +
            "}" +
            "draveza_x_down = null;" +
            "draveza_y_down = null;" +
            "}" +

            "function draveza_handle_touch_start(evt) {" +
            "draveza_x_down = evt.touches[0].clientX;" +
            "draveza_y_down = evt.touches[0].clientY;" +
            "}" +
            "function draveza_handle_touch_end(evt) {" +
            "if ( draveza_x_down == null || draveza_y_down == null ) {" +
            "return;" +
            "}" +
            "var xUp = evt.changedTouches[0].clientX;" +
            "var yUp = evt.changedTouches[0].clientY;" +
            "var disX = Math.abs(xUp - draveza_x_down);" +
            "var disY = Math.abs(yUp - draveza_y_down);" +
            "var distance = Math.sqrt(disX * disX + disY * disY);" +
            "if(distance < 10) {" +
            "var draveza_obj = evt.changedTouches[0].target;" +
            "var draveza_id = dravezaGetIdForEventObject(draveza_obj);" +
            "if(draveza_id) {" +
            "window.draveza_interface.clickObject(draveza_id, draveza_x_down, draveza_y_down, xUp, yUp, draveza_obj.offsetLeft, draveza_obj.offsetTop, draveza_obj.offsetWidth, draveza_obj.offsetHeight);" +
            "} else {" +
            "window.draveza_interface.clickNoObject(draveza_x_down, draveza_y_down, xUp, yUp);" +
            "}" +
            "} else {" +
            "window.draveza_interface.clickNoObject(draveza_x_down, draveza_y_down, xUp, yUp);" +
            "}" +
            "draveza_x_down = null;" +
            "draveza_y_down = null;" +
            "}  ";

    // get touch position - end

    // get click event listener
    public static String CLICK_LISTENER_SCRIPT = "HTMLElement.prototype.addEventListenerForDraveza = HTMLElement.prototype.addEventListener;" +
            "HTMLElement.prototype.addEventListener = function(a,b,c) {" +
            "this.addEventListenerForDraveza(a,b,c);" +
            "if(a == 'click') {" +
            "if(!this.isDravezaClick) {" +
            "this.isDravezaClick = new Object();" +
            "};" +
            "this.isDravezaClick = true;" +
            "}" +
            "};" +

            "HTMLElement.prototype.removeEventListenerForDraveza = HTMLElement.prototype.removeEventListener;" +
            "HTMLElement.prototype.removeEventListener = function(a,b,c) {" +
            "this.removeEventListenerForDraveza(a,b,c);" +
            "if(this.isDravezaClick) {" +
            "this.isDravezaClick = false;" +
            "}" +
            "};  ";
    // get click event listener - end


    // hash
    public static String HASH_ID_SCRIPT = "function dravezaGetHashForId(id) {" +
            "var hash =0, chr;" +
            "for( var i = 0; i < id.length; i++) {" +
            "chr = id.charCodeAt(i);" +
            "hash = ((hash <<5) - hash) + chr;" +
            "hash |= 0;" + // Convert to 32bit integer
            "}" +
            "return hash.toString();" +
            "}";


    // get unique name or object info (pure javascript)
    public static String GET_ID_SCRIPT = "function dravezaGetIdForEventObject(obj) {" +
            "for(var i = 0; i < 3; i++) {" +
            "if(obj != null) {" +
            "if(isCheckEvent(obj)) {" +
            "if(obj.getAttribute('for')) {" +
            "obj = document.getElementById(obj.getAttribute('for'));" +
            "}" +
            "var uniqueName = obj.id;" +
            "if(!uniqueName) {" +
            "uniqueName = dravezaGetHashForId(obj.outerHTML);" +
            "}" +
            "return uniqueName;" +
            "} else {" +
            "obj = obj.parentElement;" +
            "}" +
            "} else {" +
            "break;" +
            "}" +
            "}" +
            "return null;" +
            "}";

    // get visible object and image
    public static String OBJECT_INFO_SCRIPT = "function dravezaGetObjectInfo(screenId, uniqueName, obj) {" +
            "if (typeof html2canvas == 'function'){" +
            "if(obj.offsetWidth <= 0 || obj.offsetHeight <= 0) {" +
            "var children = obj.children;" +
            "for (var i = 0; i < children.length; i++) {" +
            "if(children[i].offsetWidth > 0 && children[i].offsetHeight > 0) {" +
            "obj = children[i];" +
            "break;" +
            "}" +
            "}" +
            "}" +
            "html2canvas(obj, {" +
            "onrendered: function(canvas) {" +
            "var img = canvas.toDataURL();" +
            "window.draveza_interface.getObject(screenId, uniqueName, obj.offsetLeft, obj.offsetTop, obj.offsetWidth, obj.offsetHeight, img);" +
            "}" +
            "});" +
            "}" +
            "}";

    // get visible and image object list
    public static String OBJECT_LIST_SCRIPT = "var draveza_pre_get_objs = %s;" +
            "var elems = document.body.getElementsByTagName(\"*\");" +
            "var draveza_object_List = [];" +
            "for(i = 0; i < elems.length; i++) {" +
            "var draveza_obj = elems[i];" +
            "var draveza_id = dravezaGetIdForEventObject(draveza_obj);" +
            "if(draveza_id != null && (draveza_pre_get_objs.indexOf(draveza_id) === -1)) {" +
            "if(draveza_object_List.indexOf(draveza_id) === -1) {" +
            "draveza_object_List.push(draveza_id.toString());" +
            "}" +
            "}" +
            "}" +
            "window.draveza_interface.getObjectImageList(draveza_object_List);";

    // get objects from targets
    public static String OBJECT_CHECK_SCRIPT = "var draveza_target_objs = %s;" +
            "var elems = document.body.getElementsByTagName(\"*\");" +
            "var draveza_object_check_list = [];" +
            "for(i = 0; i < elems.length; i++) {" +
            "var draveza_obj = elems[i];" +
            "var draveza_id = dravezaGetIdForEventObject(draveza_obj);" +
            "if(draveza_id != null && (draveza_target_objs.indexOf(draveza_id) !== -1) && draveza_object_check_list.indexOf(draveza_id) === -1) {" +
            "draveza_object_check_list.push(draveza_id.toString());" +
            "dravezaGetObjectInfo('%s', draveza_id, draveza_obj);" +
            "}" +
            "}";

    /**
     * %s takes Base64 text, which window.atob decodes and the page appends as a script element in
     * its head, so the page needs a head element. In OBJECT_LIST_SCRIPT and OBJECT_CHECK_SCRIPT,
     * the first %s must be a JavaScript array literal such as the "['a','b']" output of
     * arrayToString. The second %s of OBJECT_CHECK_SCRIPT sits inside single quotes. When these
     * strings go through String.format, any literal '%' added to them must be doubled.
     */
    public static String INJECT_SCRIPT = "(function(){" +
            // Create a new element and attach our code to it.
            "var parent = document.getElementsByTagName('head').item(0);" +
            "var script = document.createElement('script');" +
            "script.type = 'text/javascript';" +
            "script.innerHTML = window.atob('%s');" +
            "parent.appendChild(script)" +
            "})()";
}
