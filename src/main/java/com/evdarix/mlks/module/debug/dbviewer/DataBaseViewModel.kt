/*
 * Renders the rows of a chosen Realm entity class as an HTML page for the debug database viewer.
 * The class list comes from GetAllDBClassesUseCase when the model is created and is published as
 * display names. Picking a menu item by one of those names selects the class, resets sorting and
 * rebuilds the page. buildHtmlTable finds getter methods by reflection, reads every stored object
 * through them and posts the finished HTML to dataToShow. Column headers call ml.trigger('sort',
 * {name}), which the page's script hands to an injected ml_web_bridge object, and sort changes
 * come back through updateSortParams.
 */
package com.evdarix.mlks.module.debug.dbviewer

import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.MenuItem

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evdarix.domain.debug.dbviewer.GetAllDBClassesUseCase
import com.evdarix.lib.mlkc.utilities.Utils

import io.realm.RealmObject
import io.realm.Sort

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale

class DataBaseViewModel : ViewModel() {

    private val useCase: GetAllDBClassesUseCase by lazy { GetAllDBClassesUseCase() }

    /**
     * Read once at construction; the published display names and the title lookup both depend on
     * this list and its order.
     */
    private var entityClasses = useCase.invoke()
    private var selectedClass: Class<out RealmObject>? = null
    /**
     * Attribute name passed to Realm's sort; null keeps the order that findAll returns.
     */
    var mSortEntityAttributeName: String? = null
        private set
    var mSortDescending: Boolean = false
        private set

    private val mutableClassNames = MutableLiveData<List<String>>()
    val allDBClassesNames : LiveData<List<String>> = mutableClassNames

    private val mutableDataToShow = MutableLiveData<String>()
    val dataToShow : LiveData<String> = mutableDataToShow

    init {
        mutableClassNames.value = entityClasses.map { getClassDisplayName(it) }
    }

    /**
     * Matches display names in list order, so if two classes share a display name the first one
     * wins. An unknown title gives null, and buildHtmlTable then does nothing.
     */
    private fun findClassByTitle(title: String): Class<out RealmObject>? {
        for (clazz in entityClasses) {
            if (getClassDisplayName(clazz) == title) {
                return clazz
            }
        }
        return null
    }

    /**
     * Returns at once when no class is selected. keys and methods are filled in parallel, so index
     * i of one always belongs to index i of the other.
     */
    fun buildHtmlTable() {
        val clazz = selectedClass ?: return
        val keys = ArrayList<String>()
        val methods = ArrayList<Method>()
        // Caches each linked entity class's getObjectId method; a stored null records that the
        // class has none, so the lookup is not retried.
        val lookupMap = HashMap<Class<*>, Method?>()
        val allDeclaredMethods = clazz.declaredMethods

        methodLoop@ for (method in allDeclaredMethods) {
            val methodName = method.name
            // Only instance getters are taken here; static accessors enter only through the raw
            // branch below.
            if (!methodName.startsWith("get") || Modifier.isStatic(method.modifiers)) {
                continue
            }
            var key = method.name.substring(3)
            // Turns the getter name into an attribute name: getUserName gives UserName, then
            // userName.
            key = key.substring(0, 1).lowercase(Locale.getDefault()) + key.substring(1)
            // The objectId getter is moved to the front so that it fills the first column, the one
            // headed id.
            if ("objectId" == key) {
                methods.add(0, method)
                keys.add(0, key)
                continue
            }
            if (key.startsWith("raw")) {
                // Prefer a static accessor for the same attribute, without the "raw" prefix
                for (anotherMethod in allDeclaredMethods) {
                    // Example: getRawState gives the key rawState, and method.name.substring(6) is
                    // State, so a static getState is searched for and the column is named state.
                    // If no such static exists, the raw getter is kept under rawState.
                    if ((anotherMethod.name == "get" + method.name.substring(6)) && Modifier.isStatic(anotherMethod.modifiers)) {
                        methods.add(anotherMethod)
                        keys.add(key.substring(3, 4).lowercase(Locale.getDefault()) + key.substring(4))
                        continue@methodLoop
                    }
                }
                methods.add(method)
                keys.add(key)
            } else {
                methods.add(method)
                keys.add(key)
            }
        }

        // Loads every object of the class from the Realm instance that Utils returns; the table
        // has no row limit.
        var realmResults = Utils.getRealmInstance().where(clazz).findAll()

        mSortEntityAttributeName?.let {
            realmResults = realmResults.sort(it, if (mSortDescending) Sort.DESCENDING else Sort.ASCENDING)
        }

        val stringBuilder = StringBuilder()
        stringBuilder.append("<!DOCTYPE html>\n")
        stringBuilder.append("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">")
        stringBuilder.append("<title>Debug</title>\n")
        stringBuilder.append("<style type=\"text/css\">\n")
        stringBuilder.append("html, body { margin: 0; padding: 0 }\n")
        stringBuilder.append("table { border: 1px solid #ccc; border-collapse: collapse }\n")
        stringBuilder.append("table tr.selected { background-color: #ccc }\n")
        stringBuilder.append("table tr th.selected { background-color: #aaa }\n")
        stringBuilder.append("table tr { -webkit-tap-highlight-color: rgba(0, 0, 0, 0) }\n")
        stringBuilder.append("table th { border: 1px solid #aaa; padding: 10px; white-space: nowrap; font-family: 'Helvetica'; background-color: #ddd }\n")
        stringBuilder.append("table td { border: 1px solid #aaa; padding: 10px; font-family: 'Helvetica'; font-size: 14px }\n")
        stringBuilder.append("table td:not(.large) { white-space: nowrap }\n")
        stringBuilder.append("\n</style>\n")

        stringBuilder.append("<script>\n")
        // Defines ml.trigger. On iOS it loads a js-frame: URL in a temporary iframe. On Android it
        // calls ml_web_bridge.trigger with the params as JSON when that object and its function
        // exist. Elsewhere it does nothing.
        stringBuilder.append("(function(){var isAndroid,isIOS,ml;ml={},isIOS=navigator.userAgent.match(/(iPad|iPhone|iPod)/i)?!0:!1,isAndroid=-1!==navigator.userAgent.toLowerCase().indexOf(\"android\"),ml.trigger=isIOS?function(event,params){var iframe;return null==params&&(params={}),iframe=document.createElement(\"IFRAME\"),iframe.setAttribute(\"src\",\"js-frame:\"+event+\":\"+encodeURIComponent(JSON.stringify(params))),document.documentElement.appendChild(iframe),iframe.parentNode.removeChild(iframe),iframe=null}:isAndroid?function(event,params){return null==params&&(params={}),\"undefined\"!=typeof ml_web_bridge&&null!==ml_web_bridge?\"function\"==typeof ml_web_bridge.trigger?ml_web_bridge.trigger(event,JSON.stringify(params)):void 0:void 0}:function(event,params){null==params&&(params={})},this.ml=ml}).call(this);")

        stringBuilder.append("\n</script>")
        stringBuilder.append("</head>")
        stringBuilder.append("<body>")

        stringBuilder.append("<table>")
        stringBuilder.append("<thead>")
        stringBuilder.append("<tr>")
        stringBuilder.append("<th>")
        stringBuilder.append("id")
        stringBuilder.append("</th>")
        // objectId is skipped because its column already has the fixed id header.
        for (key in keys) {
            if ("objectId" == key) {
                continue
            }
            // The sorted column gets the selected style and an arrow, down for descending and up
            // for ascending; the other headers give themselves the selected style when clicked.
            if (TextUtils.equals(mSortEntityAttributeName, key)) {
                val sortArrow = if (mSortDescending) "\u2193" else "\u2191"
                stringBuilder.append("<th class=\"selected\" onclick=\"ml.trigger('sort',{name:'")
                stringBuilder.append(key)
                stringBuilder.append("'});return false;\">")
                stringBuilder.append(sortArrow)
                stringBuilder.append(" ")
                stringBuilder.append(key)
            } else {
                stringBuilder.append("<th onclick=\"ml.trigger('sort',{name:'")
                stringBuilder.append(key)
                stringBuilder.append("'});this.className='selected';return false;\">")
                stringBuilder.append(key)
            }
            stringBuilder.append("</th>")
        }
        stringBuilder.append("</tr>")
        stringBuilder.append("</thead>")

        // Either reflection exception ends the loop early; the partial table is still closed and
        // published.
        try {
            for (anObject in realmResults) {
                val realmObject = anObject as RealmObject
                val objectAttribute = methods[0]

                stringBuilder.append("<tr>")
                for (method in methods) {
                    var value: Any?
                    if (Modifier.isStatic(method.modifiers)) {
                        // Static accessors get the object as their last argument and null for
                        // every other one. Method.parameterCount needs API 26, so on older
                        // devices, and for statics with no parameters, the cell value is null.
                        value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val parameterCount = method.parameterCount
                            if (parameterCount > 0) {
                                val args = arrayOfNulls<Any>(parameterCount)
                                args[parameterCount - 1] = realmObject
                                method.invoke(null, *args)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        value = method.invoke(realmObject)
                    }
                    // Linked entities are shown as DisplayName@objectId instead of their fields,
                    // or as null when their class has no getObjectId.
                    if (value is RealmObject) {
                        val realmObject1 = value
                        val clazz = realmObject1.javaClass
                        var findMethod = lookupMap[clazz]
                        if (findMethod == null && !lookupMap.containsKey(clazz)) {
                            try {
                                findMethod = realmObject1.javaClass.getDeclaredMethod("getObjectId")
                            } catch (nme: NoSuchMethodException) {
                                nme.printStackTrace()
                            }
                            lookupMap[clazz] = findMethod
                        }
                        if (findMethod != null) {
                            stringBuilder.append("<td>")
                            stringBuilder.append(getClassDisplayName(clazz))
                            stringBuilder.append("@")
                            stringBuilder.append(findMethod.invoke(realmObject1))
                            stringBuilder.append("</td>")
                        } else {
                            stringBuilder.append("<td>null</td>")
                        }
                    } else {
                        // A null value becomes the text null here. Text starting with { goes into
                        // a pre block inside a cell that the CSS lets wrap; all other text is
                        // HTML-escaped.
                        val objValue = value.toString()
                        if (objValue.startsWith("{")) {
                            stringBuilder.append("<td class=\"large\"><pre><code>")
                            stringBuilder.append(objValue)
                            stringBuilder.append("</code></pre></td>")
                        } else {
                            stringBuilder.append("<td>")
                            stringBuilder.append(Html.escapeHtml(objValue))
                            stringBuilder.append("</td>")
                        }
                    }
                }
                stringBuilder.append("</tr>")
            }
        } catch (iae: IllegalAccessException) {
            iae.printStackTrace()
        } catch (ite: InvocationTargetException) {
            ite.printStackTrace()
        }

        stringBuilder.append("</table>")
        stringBuilder.append("</body></html>")

        // LiveData.setValue must run on the main thread, so this method must be called there.
        mutableDataToShow.value = stringBuilder.toString()
    }

    /**
     * A newly selected class always starts unsorted.
     */
    fun onItemSelected(item: MenuItem) {
        selectedClass = findClassByTitle(item.title.toString())
        mSortEntityAttributeName = null
        mSortDescending = false
        buildHtmlTable()
    }

    /**
     * The name is used directly as a Realm field name for sorting, so it must match a stored
     * attribute, such as the keys that the headers send.
     */
    fun updateSortParams(sortDescending: Boolean, sortEntityAttributeName: String?) {
        mSortEntityAttributeName = sortEntityAttributeName
        mSortDescending = sortDescending
        buildHtmlTable()
    }

    /**
     * Example: KCOrderRealmProxy loses KC to give OrderRealmProxy, then loses its last 10
     * characters to give Order.
     */
    private fun getClassDisplayName(clazz: Class<*>): String {
        var displayName = clazz.simpleName
        if (displayName.startsWith("KC")) {
            displayName = displayName.substring(2)
        }
        if (displayName.endsWith("RealmProxy")) {
            displayName = displayName.substring(0, displayName.length - 10)
        }
        return displayName
    }
}
