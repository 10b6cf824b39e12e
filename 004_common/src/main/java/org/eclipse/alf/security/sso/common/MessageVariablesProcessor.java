package org.eclipse.alf.security.sso.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Message processor that provides a variable interpolation method of
 * formatting a message string.
 *
 * Variables (${name}) in a message are substituted with the variable values
 * that are registered with this processor for the message's language.
 * Variables that are not registered are left as is.  Interpolation is
 * simple string substitution.
 *
 */
public class MessageVariablesProcessor implements MessageProcessor, Cloneable {
    /**
     * Keyed by the lowercased first two characters of a locale's toString(); for example,
     * Locale.US ("en_US") maps to "en". Each inner map goes from variable name to value.
     */
    private Map<String,Map<String,String>> langVariablesMap = new HashMap<String,Map<String,String>>();

    public MessageVariablesProcessor() {
    }

    /**
     * Copy constructor.
     *
     * @param other MessageVariablesProcessor object to copy.
     */
    public MessageVariablesProcessor(MessageVariablesProcessor other) {
        if (other.langVariablesMap != null) {
            for (String otherLang : other.langVariablesMap.keySet()) {
                Map<String,String> otherMap = other.langVariablesMap.get(otherLang);
                // Inner maps are copied so registrations made on the copy leave the original
                // unchanged.
                Map<String,String> clonedMap = new HashMap<String,String>(otherMap);
                this.langVariablesMap.put(otherLang, clonedMap);
            }
        }
    }

    /**
     * Replaces all variables found in specified message with variables
     * that are registered.
     *
     * @param lang Language associated with message to determine if we need to
     *        interpolate this message.
     * @param message Message to interpolate.
     * @return message interpolated with variable values or just the message
     *         with no modifications.
     */
    private String expandVariables(String lang, String message) {
        if (StringHelper.isBlank(message)) {
            return message;
        }
        if (StringHelper.isBlank(lang)) {
            return message;
        }
        Map<String,String> variableMap = langVariablesMap.get(lang);
        if ((variableMap == null) || (variableMap.size() == 0)) {
            // No variables to look for, just return the original message...
            return message;
        }
        Map<String,String> variables = new HashMap<String,String>();
        // The shortest message that can hold a named variable, ${x}, is four characters.
        if ((message == null) || (message.length() <= 3) || (message.indexOf("${") == -1)) {
            // Bail out, no interpolation needs to be done...
            return message;
        }

        //  Extract all the variables out of the message, remember them as variables
        //  we need to substitute into the message...
        int idx = 0;
        while (true) {
            int start = message.indexOf("${", idx);
            if (start == -1) {
                break;
            }
            // A ${ with no closing brace ends the scan, and the rest of the text is left alone.
            int end = message.indexOf("}", start);
            if (end == -1) {
                break;
            }
            // The name is everything between ${ and the next }. Duplicates collapse in the map;
            // for example, "${a} and ${a}" records a once.
            variables.put(message.substring(start+2, end), null);
            idx = end;
        }
        // Iterates over a copy because names without a registered value are removed inside the
        // loop.
        for (String varname : new ArrayList<String>(variables.keySet())) {
            String varvalue = variableMap.get(varname);
            if (varvalue != null) {
                variables.put(varname, varvalue);
            } else {
                variables.remove(varname);
            }
        }
        // At this point we should only have the variables that are
        // registered remaining in the hashmap.  Take the variables registered
        // and substitute them into the message...
        for (String varname : variables.keySet()) {
            message = StringHelper.simpleStringReplace(message, "${" + varname + "}", 
                                                       variables.get(varname));
        }
        return message;
    }    

    /**
     * Registers a variable value associated with the specified id.  This variable
     * can then be used to interpolate message strings.  The variable name
     * is associated with the specified language determined by calling
     * Locale.getDefault() to use.
     *
     * @param name Variable id, this identifies a variable whose value will
     *        be substituted into the message.  It is case-senstive.
     * @param value Variable value to substitute into the message, if a message
     *        translated is requested with the variable id in it.
     */
    public void registerVariable(String name, String value) {
        Locale locale = Locale.getDefault();
        // Uses the same two-character key that processMessage derives, which needs a locale whose
        // toString() is at least two characters long.
        String lang = locale.toString().substring(0,2).toLowerCase();
        registerVariable(lang, name, value);
    }    

    /**
     * Registers a variable value associated with the specified id.  This variable
     * can then be used to interpolate message strings...  The variable name
     * is associated with the specified language.
     *
     * @param lang Language associated with variable.
     * @param name Variable id, this identifies a variable whose value will
     *        be substituted into the message.  It is case-senstive.
     * @param value Variable value to substitute into the message, if a message
     *        translated is requested with the variable id in it.
     */
    public void registerVariable(String lang, String name, String value) {
        // A blank language, name or value is ignored silently, so a variable cannot hold an empty
        // value. Registering the same name again overwrites its value.
        if (StringHelper.isBlank(lang)) {
            return;
        }
        if (StringHelper.isBlank(name)) {
            return;
        }
        if (StringHelper.isBlank(value)) {
            return;
        }

        // Now add the variable...
        Map<String,String> variableMap = langVariablesMap.get(lang);
        if (variableMap == null) {
            variableMap = new HashMap<String,String>();
            langVariablesMap.put(lang, variableMap);
        }
        variableMap.put(name, value);
    }

    /**
     * Processes a message by interpolating any variables with registered variable
     * values.  The message is interpolated for the default locale.
     *
     * @param message Message to interpolate.
     * @return message interpolated with variable values or just the message
     *         with no modifications.
     */
    public String processMessage(String message) {
        Locale locale = Locale.getDefault();
        return processMessage(locale, message);
    }

    /**
     * Processes a message by interpolating any variables with registered variable
     * values.  Interpolation is done for the language of the specified locale.
     *
     * @param locale Locale associated with message to determine if we need to
     *        interpolate this message.
     * @param message Message to interpolate.
     * @return message interpolated with variable values or just the message
     *         with no modifications.
     */
    public String processMessage(Locale locale, String message) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // The key is lowercased here, but registerVariable(lang, ...) stores lang as given. Only
        // lowercase two-character keys are ever matched. A null locale falls back to the JVM
        // default.
        if (locale.toString().length() < 2) {
            return message;
        }
        String lang = locale.toString().substring(0,2).toLowerCase();
        message = expandVariables(lang, message);
        return message;
    }

    /**
     * Returns a text representation of this object.
     *
     * @return String representing this object.
     */
    public String toString() {
        if (this.langVariablesMap != null) {
            return this.langVariablesMap.toString();
        }
        return "";
    }

    /**
     * Method to create a copy of this MessageVariablesProcessor object.
     *
     * @return Copy of objection created by using clone().
     */
    public MessageProcessor clone() {
        return new MessageVariablesProcessor(this);
    }
}
