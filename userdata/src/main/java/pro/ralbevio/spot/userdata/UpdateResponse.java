/*
 * Pairs one UpdateData with a list of raw per-user JSON objects and converts both to and from JSON
 * under the keys "d" and "u". The public constructor starts with an empty UpdateData spanning the
 * single given timestamp. The private no-argument constructor leaves the data unset, and parseFrom
 * fills it right after construction.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UpdateResponse {

    private final List<JSONObject> mUsers = new ArrayList<>();
    public final List<JSONObject> getUsers()
    {
        return mUsers;
    }
    public final void addUser(JSONObject user)
    {
        mUsers.add(user);
    }

    private UpdateData mUpdateData;
    public final UpdateData getUpdateData()
    {
        return mUpdateData;
    }
    public final void setUpdateData(UpdateData updateData)
    {
        mUpdateData = updateData;
    }

    private UpdateResponse()
    {
    }

    public UpdateResponse(long startTime)
    {
        mUpdateData = new UpdateData(startTime, startTime);
    }

    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = new JSONObject();

        // Requires mUpdateData to be set; both construction paths in this class set it, but
        // setUpdateData can change that.
        jsonObject.put("d", mUpdateData.toJSONObject());

        JSONArray users = new JSONArray();
        users.addAll(mUsers);
        jsonObject.put("u", users);

        return jsonObject;
    }

    public static UpdateResponse parseFrom(JSONObject jsonObject)
    {
        UpdateResponse response = new UpdateResponse();

        // The "d" object must hold every key that UpdateData.parseFrom reads.
        response.mUpdateData = UpdateData.parseFrom(jsonObject.getJSONObject("d"));

        JSONArray users = jsonObject.getJSONArray("u");
        for (int i = 0; i < users.size(); i++) {
            response.mUsers.add(users.getJSONObject(i));
        }

        return response;
    }
}
