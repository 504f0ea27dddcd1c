package com.galvano.platform.account.core;

import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * Callback that hands on the envelope's "result" as a model of type T (a JoypleObject subclass
 * with a JSONObject constructor). T is the class given to JoypleAccountAPI.getAbstractRequest,
 * or else the type argument of the anonymous subclass. A profile is also stored in JoypleData
 * before the caller sees it.
 */
public abstract class ObjectCallback<T> extends ResponseCallback {

    private Class<T> dataType;

    public abstract void onComplete(T data, Response response);

    public void setDataType(Class<T> dataType) {
        this.dataType = dataType;
    }

    @Override
    public void onComplete(Response response) {
        JSONObject result = response.getJoypleObject().getInnerJSONObject().optJSONObject("result");

        T data;
        try {
            data = getDataType().getConstructor(JSONObject.class).newInstance(result);
        } catch (Exception e) {
            throw new JoypleRuntimeException("Unable to read the result as " + getDataType().getName(), e);
        }

        if (data instanceof JoypleProfile) {
            JoypleData.getInstance().setProfile((JoypleProfile) data);
        }

        onComplete(data, response);
    }

    @SuppressWarnings("unchecked")
    private Class<T> getDataType() {
        if (dataType != null)
            return dataType;

        Class<?> type = getClass();
        while (type.getSuperclass() != ObjectCallback.class) {
            type = type.getSuperclass();
        }
        Type argument = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
        dataType = (Class<T>) argument;
        return dataType;
    }
}
