/*
 * Base for service model payloads whose JSON carries a modelType tag; its Gson factory maps each
 * tag in ServiceSettings.getModelDaoClasses to a registered class.
 */
package my.com.elnefen.SSMobileServiceEngine.dao;

import com.google.gson.annotations.JsonAdapter;

import json.TypeFieldAdapterFactory;

import app.config.ServiceSettings;

@JsonAdapter(BaseModelDAO.JsonAdapterFactory.class)
public class BaseModelDAO
{
    public String modelType;

    public BaseModelDAO(String modelType)
    {
        this.modelType = modelType;
    }

    public static final class JsonAdapterFactory extends TypeFieldAdapterFactory<BaseModelDAO>
    {
        public JsonAdapterFactory()
        {
            super(BaseModelDAO.class, "modelType");

            // With no map configured no subtype is registered; otherwise each key becomes the
            // modelType tag for its class.
            if (ServiceSettings.getModelDaoClasses() != null)
            {
                for (String key : ServiceSettings.getModelDaoClasses().keySet())
                {
                    registerSubtype(ServiceSettings.getModelDaoClasses().get(key), key);
                }
            }
        }
    }

}
