/*
 * Lists the pens bound to the current user and lets the user set a remark on each one. Everything
 * is built once in onCreate. Pens come from the database, each is turned into a map of display
 * fields in upenDatas, and a SimpleAdapter binds three of those keys to the item layout. Tapping
 * an item opens a dialog. A non-empty remark is saved to the pen inside a transaction and then
 * written into the same map, so the row updates without reloading. With no user or no pens, the
 * hint view is shown and no adapter or click listener is set.
 */
package com.garsalin.upen.activity;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Pen;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.view.IconText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的U笔界面
 */
public class MyUpenActivity extends BaseActivity {

    //我的U笔信息列表
    private ListView myUpenInfoListView;

    //返回按钮
    private IconText comeBack;

    //没有绑定的U笔提示界面
    private LinearLayout noUpenInfoHintView;

    /**
     * Holds one map per pen in the same order as pens, so a list position refers to both. Keys are
     * id, upenName, remark, upenBindKey and upenDate.
     */
    private List<HashMap<String, Object>> upenDatas;  //我的U笔信息列表
    /**
     * Stays null when no current user exists; the size check below treats that the same as an
     * empty list.
     */
    private List<Pen> pens;     //我的U笔集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_upen);

        //进行4.4及以上版本的沉浸式布局
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //获取返回按钮
        comeBack = findViewById(R.id.myupen_come_back_btn);

        //给返回按钮设置点击事件
        bindBack(this, comeBack);

        myUpenInfoListView = findViewById(R.id.myUpenInfoListView);
        noUpenInfoHintView = findViewById(R.id.mypen_no_collection_view);

        //初始化我的U笔数据集合
        upenDatas = new ArrayList<>();

        //获取我的U笔列表数据
        DatabaseUtil databaseUtil = UpenApplication.getDatabaseUtil();
        User currentUser = databaseUtil.getCurrentUser();
        if (currentUser != null) {
            // getAllPensWithOwnerId is called only when a user is present, so pens can remain null
            // past this point.
            pens = databaseUtil.getAllPensWithOwnerId(currentUser.getId());
        }

        //最终显示的数据
        upenDatas.clear();
        if (pens != null && pens.size() > 0) {


            //无U笔提示信息隐藏
            noUpenInfoHintView.setVisibility(View.GONE);

            for (int i = 0; i < pens.size(); i++) {
                Pen penObj = pens.get(i);
                HashMap<String, Object> mapObj = new HashMap<>();
                mapObj.put("id", penObj.getId());
                mapObj.put("upenName", penObj.getName());
                String remark = penObj.getRemark();
                // The label is the pen name alone when no remark is set, otherwise "remark
                // (name)". For example, remark Desk and name P1 give "Desk (P1)".
                if (TextUtils.isEmpty(remark)) {
                    mapObj.put("remark", penObj.getName());
                }else{
                    mapObj.put("remark", remark+" ("+penObj.getName()+")");
                }
                mapObj.put("upenBindKey", penObj.getBindKey());
                // The pen's last-modified date is formatted by DateUtil.getDayByDate for the date
                // column.
                String dateStr = DateUtil.getDayByDate(penObj.getLastModifiedDate());
                mapObj.put("upenDate", dateStr);
                upenDatas.add(mapObj);
            }

            // Only remark, upenBindKey and upenDate are displayed, mapped in order to the name,
            // bind-key and time views. id and upenName stay in the map for the click handler.
            final SimpleAdapter simpleAdapter = new SimpleAdapter(MyUpenActivity.this, upenDatas,
                    R.layout.my_upen_item, new String[]{"remark", "upenBindKey", "upenDate"},
                    new int[]{R.id.upen_name, R.id.upen_bindKey, R.id.upen_create_time});
            myUpenInfoListView.setAdapter(simpleAdapter);

            myUpenInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes upenDatas directly because the adapter was built from that
                    // list. The stored id is cast to String and used as the pen's UUID.
                    final HashMap<String, Object> map = upenDatas.get(position);
                    final String uuid = (String) map.get("id");
                    final String name = (String) map.get("upenName");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MyUpenActivity.this);
                    View dialogContentView = LayoutInflater.from(MyUpenActivity.this)
                            .inflate(R.layout.my_upen_set_remark, null);

                    // The remark field is looked up on the inflated dialog view, not on the
                    // activity, because it lives in the dialog layout.
                    final EditText remarkEdit = dialogContentView.findViewById(R.id.edit_my_upen_remark);

                    builder.setView(dialogContentView);

                    builder.setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final String remark = remarkEdit.getText().toString();
                            // An empty remark is rejected with a toast and nothing is stored, so
                            // an existing remark cannot be cleared from this dialog.
                            if (!TextUtils.isEmpty(remark)){
                                DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
                                    @Override
                                    public void doTransaction(SQLiteDatabase db) throws Exception {
                                        // The pen is reloaded by UUID inside the transaction and
                                        // saved with the new remark, rather than reusing the
                                        // list's copy.
                                        Pen pen = databaseUtil.getPenWithUUID(uuid);
                                        pen.setRemark(remark);
                                        databaseUtil.updatePen(pen);
                                    }
                                });

                                // Rebuilds the label in the same "remark (name)" form used above,
                                // so the row matches what a fresh load would show.
                                // notifyDataSetChanged then redraws it.
                                map.put("remark",remark+" ("+name+")");
                                simpleAdapter.notifyDataSetChanged();
                            }else{
                                Toast.makeText(MyUpenActivity.this,"名称不能为空",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Cancel only dismisses the dialog; nothing is changed.
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    builder.show();
                }
            });
        } else {

            //无U笔提示信息显示
            noUpenInfoHintView.setVisibility(View.VISIBLE);
        }


    }

}
