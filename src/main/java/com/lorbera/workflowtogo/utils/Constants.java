/*
 * Shared constants: network timing thresholds in milliseconds, activity request codes, and three
 * JavaScript snippets that run inside a form web page. Each snippet ends by calling
 * window.Android.getFormData with a single string, so the page must expose a bridge object under
 * that name. The two form-reading snippets contain %s placeholders and must be formatted before
 * use. The plain one takes the HTML class of the question containers. The combo one takes that
 * class and then a tag name whose first match must be a select. Both return a JSON-like array of
 * items with id, label, type, options and values, where labels and values are URL-encoded.
 */
package com.lorbera.workflowtogo.utils;

/**
 * The has-data snippet reports the text 'true' as soon as it finds one of these: a checked
 * checkbox or radio, an enabled text, textarea or number field that is not empty, or a select with
 * a value. Otherwise it reports 'false', and it also reports 'false' at once when the page has no
 * newish_workflow_designer_page element. The plain form reader picks the field kind from the
 * second class name of each container and skips unknown kinds. Checkboxes list every value as an
 * option and only checked ones as values. Non-dropdown items also carry the first input's data
 * attributes, with lower-cased keys.
 */
public class Constants {
    public static final String BASE_API_URL = "https://staging.example";
    public static final String PODIO_TASKS_URL = "https://podio.com/tasks/";
    public static final boolean ALLOW_TO_LOGS = true;
    /**
     * How many milliseconds a status banner stays up, counted from the start of its fade-in,
     * before NetworkChangeReceiver fades it out. It is used only for statuses that are set to
     * hide.
     */
    public static final int NETWORK_STATUS_DELAY = 3000;
    /**
     * A check that finishes in under this many milliseconds shows as excellent. The three
     * connection thresholds must rise in this order, or one band becomes empty and its status can
     * never show.
     */
    public static final int CONNECTION_AVERAGE = 2000;
    /**
     * Times from CONNECTION_AVERAGE up to just under this value count as average. For example,
     * 3000 ms is average and 4000 ms is poor.
     */
    public static final int CONNECTION_POOR = 4000;
    /**
     * This value does two jobs. Times at or above it are treated as no network, and it is also the
     * delay before a failed check is retried. For example, a check that takes 8000 ms shows the
     * lost status and schedules another check 8000 ms later.
     */
    public static final int CONNECTION_TIMEOUT = 8000;
    public static final String BASE_API_TEST_URL = "somethingnottobeincludedinanypossiblewayinaurl";
    public static final String API_STORAGE_PREFIX = "STORAGE_PREFIX";
    public static final String APP_TAG = "Workflow-to-go Android App";

    public static final String PODIO_INTEGRATION_NAME = "Podio";

    /**
     * LOADING and READY are plain state strings, so code that compares them must use these exact
     * upper-case values.
     */
    public static final String LOADING = "LOADING";
    public static final String READY = "READY";

    public static final int MENU_WIDTH = 340;

    public static final int ADD_NEW_ORGANIZATION_REQUEST = 1;

    // Text notes and photos
    public static final int ATTACH_NOTE_REQUEST = 0;
    /**
     * Request codes for the attach flow: 0 is a note, 1 a photo and 2 a photo with a note. They
     * must stay distinct from one another so a result can be traced back to the right action.
     */
    public static final int ATTACH_FOTO_REQUEST = 1;
    public static final int ATTACH_FOTO_NOTE_REQUEST = 2;

    // Javascript that checks if any data was entered in the form
    public static final String js_has_data_been_entered = "var func = function () {" +
            "var dataEntered = 'false';" +
            "if (document.getElementById('newish_workflow_designer_page') == undefined)" +
            "{" +
            "window.Android.getFormData(dataEntered);" +
            "return;" +
            "}" +
            "var elements = document.forms['input_form'].elements;" +
            "for (i = 0; i < elements.length; i++) {" +
            "var element = elements[i];" +
            "if ((element.type == 'checkbox' || element.type == 'radio') && element.checked == true)" +
            "{" +
            "dataEntered = 'true';" +
            "break;" +
            "}" +
            "else if ((element.type == 'text' || element.type == 'textarea' || element.type == 'number') && element.value != '' && !element.disabled)" +
            "{" +
            "dataEntered = 'true';" +
            "break;" +
            "}" +
            "else if (element.type == 'select-one' && element.value != '')" +
            "{" +
            "dataEntered = 'true';" +
            "break;" +
            "}" +
            "}" +
            "window.Android.getFormData(dataEntered);" +
            "};" +
            "func();";



    // Javascript that gathers form data and returns it to our application - none combo version
    public static final String js_retrieve_form_data =
            "var params = '[';" +
            "var func = function () {" +
                    "var items = new Array();" +

                    "var elements = document.getElementsByClassName('%s');" + // Html class for question
                    "for (i = 0; i < elements.length; i++) {" +

                        "var id = elements[i].id;" +
                        "var values = new Array();" +
                        "var options = new Array();"+
                        "var target = elements[i].className.split(' ')[1];" + // Is it input, checkbox etc.
                        "var targetType = 'input';" +
                        "var childNodes;" +

                        "if (target == 'inputFieldElemCon')" +
                        "{" +
                            "childNodes = elements[i].getElementsByTagName('input');" +
                        "}" +
                        "else if (target == 'textAreaElemCon')" +
                        "{" +
                            "childNodes = elements[i].getElementsByTagName('textarea');" +
                        "}" +
                        "else if (target == 'checkboxElemCon')" +
                        "{" +
                            "childNodes = elements[i].getElementsByTagName('input');" +
                            "targetType = 'checkbox';" +
                        "}" +
                        "else if (target == 'scanButtonContainer')" +
                        "{" +
                            "childNodes = elements[i].getElementsByTagName('input');" +
                        "}" +
                        "else if (target == 'dropdownElemCon')" +
                        "{" +
                            "childNodes = elements[i].getElementsByTagName('select');" +
                            "var name = encodeURIComponent(childNodes[0].name);" +
                            "var type = childNodes[0].type;" +

                            "for (k = 0; k < childNodes[0].options.length; k++) {" +
                                "var option = encodeURIComponent(childNodes[0].options[k].text);" +
                                "if (option != '')" +
                                    "options.push('\"' + option + '\"');" +
                            "}" +

                            "var value = encodeURIComponent(childNodes[0].options[childNodes[0].selectedIndex].text);" +
                            "values.push('\"' + value + '\"');" +

                            "items.push('{\"id\":\"' + id + '\",\"label\":\"'+name+'\", \"type\":\"' + type + '\",\"options\":[' + options + '],' + '\"values\":[' + values + ']}');" +
                            "continue;" +
                        "}" +
                        "else continue;" +

                        "var name = encodeURIComponent(childNodes[0].name);" +
                        "var type = childNodes[0].type;" +
                        "var dataset = '{';" +
                        "var z = 0;" +
                        "for (key in childNodes[0].dataset) {" +
                            "if (z != 0) dataset += ',';" +
                            "dataset += '\"' + key.toLowerCase() + '\":\"'+ childNodes[0].dataset[key] +'\"';" +
                            "z++;" +
                        "}" +
                        "dataset += '}';" +

                        "for (k = 0; k < childNodes.length; k++) {" +
                            "var value = encodeURIComponent(childNodes[k].value);" +
                            "if (targetType == 'checkbox') {" +
                                "var checked = childNodes[k].checked;" +
                                "options.push('\"' + value + '\"');" +
                                "if (checked){" +
                                    "values.push('\"' + value + '\"');" +
                                "}" +
                        "} else values.push('\"' + value + '\"');" +
                    "}" +

                        "items.push('{\"id\":\"' + id + '\",\"label\":\"'+name+'\", \"type\":\"' + type + '\",\"options\":[' + options + '],' + '\"values\":[' + values + '],' + '\"data\":' + dataset + '}');" +
                    "}" +
                    "params += items + ']';" +
                    "window.Android.getFormData(params);" +
            "};" +
            "func()";

    // Javascript that gathers form data and returns it to our application - combo version
    public static final String js_retrieve_form_data_combo =
            "var params = '[';" +
                    "var func = function () {" +
                    "var items = new Array();" +

                    "var elements = document.getElementsByClassName('%s');" + // Html class for question
                    "for (i = 0; i < elements.length; i++) {" +

                    "var childNodes = elements[i].getElementsByTagName('%s');" +
                    "var id = elements[i].id;" +
                    "var name = encodeURIComponent(childNodes[0].name);" +
                    "var type = childNodes[0].type;" +
                    "var values = new Array();" +
                    "var options = new Array();" +

                    "for (k = 0; k < childNodes[0].options.length; k++) {" +
                    "var option = encodeURIComponent(childNodes[0].options[k].text);" +
                    "if (option != '')" +
                    "options.push('\"' + option + '\"');" +
                    "}" +

                    "var value = encodeURIComponent(childNodes[0].options[childNodes[0].selectedIndex].text);" +
                    "values.push('\"' + value + '\"');" +

                    "items.push('{\"id\":\"' + id + '\",\"label\":\"'+name+'\", \"type\":\"' + type + '\",\"options\":[' + options + '],' + '\"values\":[' + values + ']}');" +

                    "}" +
                    "params += items + ']';" +
                    "window.Android.getFormData(params);" +
                    "};" +
                    "func();";
}
