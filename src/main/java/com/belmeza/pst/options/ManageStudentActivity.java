/*
 * Runs a preference-screen wizard that lets the signed-in user manage the students linked to their
 * account. The first screen lists the existing student relationships and can open the setup screen
 * for one of them. It can also branch to linking an existing student account or to creating a new
 * one. Creation walks through province, city, education stage, school, enrollment year, class and
 * personal details. Each step's getNextStep stores the choice in a field of the activity, and
 * later steps read those fields to build GeneralApplication.Request calls. On success the returned
 * objects are added to the user's relationships or notifications, and MainActivity is flagged.
 */
package com.belmeza.pst.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.PrefWizardActivity;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.mainframe.MainActivity;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTNotification;
import com.belmeza.pstobjects.PSTPerson;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

import java.util.Date;

/**
 * The fields below are shared by all wizard steps: a step writes the user's choice into one of
 * them, and later screens and the final requests read it. No code shown here clears them, so
 * values stay set across screens.
 */
public class ManageStudentActivity extends PrefWizardActivity {
    /**
     * Numeric province key parsed from the selected entry; it also drives which screen follows and
     * which cities are loaded.
     */
    int mProvinceId;
    int mCityId;
    /**
     * Area id sent with RequestSchools, RequestClasses and CreateStudent; it is set by the
     * province, city or area step, whichever the path reaches last.
     */
    int mAreaId;
    String mAreaName;
    int mGradeYear;
    String mEducateStage;
    String mSchoolName;
    String mClassName;
    /**
     * Stays null until a sex is chosen in the input step, and the create request is refused while
     * it is null.
     */
    String mSex;
    String mTrueName;
    /**
     * Optional; when non-empty it must be exactly 11 characters before a student can be created.
     */
    String mPhoneNum;

    /**
     * Written by both the link step and the input step, since both use the key "UserName".
     */
    String mUserName;
    String mRelationship;
    /**
     * Student used to build the "StudentID" extra; it is set when opening an existing student's
     * setup or after a new student is created.
     */
    PSTStudent mStudent;

    WizardStep mStudentStep = new WizardStep()
    {

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            WizardStep step = null;
            String strKey = preference.getKey();
            if(strKey.equals("Create"))
            {
                step = mProvinceStep;
            }
            else if(strKey.equals("Link"))
                step = mLinkStep;
            else
            {
                // The title was set to the student's name in onInitialize, which is why it can
                // serve as the lookup name.
                mStudent = (PSTStudent)PSTApplication.User.findRelationship((String) preference.getTitle()).getPerson();
                Intent intent = new Intent(ManageStudentActivity.this, StudentSetupActivity.class);
                intent.putExtra("StudentID", mStudent.getID().toString());
                startActivity(intent);
            }
            return step;
        }

        @Override
        public void onInitialize(PreferenceScreen screen) {
            // The screen is cleared first so that re-initialising does not add the students, Link
            // and Create twice.
            screen.removeAll();
            WidgetFunctions.WaitForRequestQueue.run();
            // Any exception while listing is swallowed, including one from reading a student's
            // first class. Entries added before the failure remain, and Link and Create are still
            // appended afterwards.
            try
            {
                AOList students = PSTApplication.User.getRelationships().getFilteredList(PSTRelationship.studentFilter);
                for (AutomaticObject automaticObject : students)
                {
                    // Key and title are both the student's name; getNextStep uses the title to
                    // find the relationship again.
                    Preference preference = addPreference(screen,  automaticObject.getName(),  automaticObject.getName(), true);
                    PSTStudent student = (PSTStudent)automaticObject;
                    PSTClass pstClass = (PSTClass) student.getClasses().get(0);
                    // The summary shows the full name of the student's first class plus a hint to
                    // tap for settings.
                    preference.setSummary(pstClass.getFullName() + "\n点击进行设置");
                }
            }
            catch (Exception e)
            {
            }
            addPreference(screen, "Link", "关联已有的的学生账号", true);
            addPreference(screen, "Create", "创建新的学生账号", true);
        }

        @Override
        public String getTitle() {
            return "管理学生";
        }

    };
    WizardStep mLinkStep = new WizardStep()
    {

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            if(preference.getKey().equals("UserName"))
            {
                mUserName = value.toString();
                preference.setSummary(mUserName);
            }
            else if(preference.getKey().equals("TrueName"))
            {
                mTrueName = value.toString();
                preference.setSummary(mTrueName);
            }
            else if(preference.getKey().equals("Relationship"))
            {
                mRelationship = value.toString();
                preference.setSummary(mRelationship);
            }
            else if(preference.getKey().equals("Finish"))
            {
                if(mUserName==null || mUserName.length()<1)
                {
                    WidgetFunctions.ShowToast("请输入学生的用户名或手机号！");
                }
                else if(mTrueName==null || mTrueName.length()<1)
                {
                    WidgetFunctions.ShowToast("请输入真实姓名！");
                }
                else if(mRelationship==null || mRelationship.length()<1)
                {
                    WidgetFunctions.ShowToast("请选择" + mTrueName + "与您的关系！");
                }
                else
                {
                    try
                    {
                        // If a relationship under the entered true name already points to a
                        // student, a message is shown and nothing is sent. Any exception from this
                        // lookup is ignored, and the link request goes ahead.
                        PSTRelationship existedRelationship = PSTApplication.User.findRelationship(mTrueName);
                        PSTPerson p = existedRelationship.getPerson();
                        if(p != null && p instanceof PSTStudent)
                        {
                            WidgetFunctions.ShowMessage(ManageStudentActivity.this, "提示", "您已经与" + p.getName() + "(用户名：" + p.getUserName() + ")建立关联关系，无需再次关联！\n请重新输入学生信息或按返回键返回。", null);
                            return null;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    // Sends user name, true name and relationship as names in that order. On
                    // success, result 0 is added as a relationship and result 1 as a notification,
                    // and MainActivity is told the students changed.
                    AODeliver Request = new AODeliver();
                    AOList Result = new AOList();
                    Request.AddName(mUserName);
                    Request.AddName(mTrueName);
                    Request.AddName(mRelationship);
                    if(GeneralApplication.Request("LinkStudent", Request, Result))
                    {
                        PSTApplication.User.getRelationships().add(Result.get(0));
                        PSTApplication.User.getNotifications().add(Result.get(1));
                        MainActivity.setStudentChanged();
                    }
                    // reset runs whether or not the link request succeeded.
                    reset();
                }
            }
            return null;
        }

        @Override
        public void onInitialize(PreferenceScreen screen) {
            addEditPreference(screen, "UserName", "用户名或手机号", "");
            addEditPreference(screen, "TrueName", "真实姓名", "");
            addRelationshipPreference(screen);
            addPreference(screen, "Finish", "提交关联", true);
        }

        @Override
        public String getTitle() {
            return "要关联的学生的主要信息";
        }

    };

    WizardStep mProvinceStep = new WizardStep()
    {

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            // The key is the numeric id from onInitialize. Ids above 700000 are the last three
            // entries (710000, 810000, 820000); they become the area id directly and skip both the
            // city and the area screens.
            mProvinceId = Integer.parseInt(value.toString());
            if(mProvinceId>700000)
            {
                mAreaId = mProvinceId;
                return mEduStageStep;
            }
            // These four keys are the municipalities shown in the list below; their single
            // city-level area is the province id plus 100 (110000 gives 110100), and the city
            // screen is skipped.
            if(mProvinceId==110000 || mProvinceId==120000 || mProvinceId==310000 || mProvinceId==500000)
            {
                mAreaId = mProvinceId + 100;
                return mEduStageStep;
            }
            // Every other province goes to the city step, which loads the province's cities by
            // mProvinceId.
            return mCityStep;
        }

        @Override
        public String getTitle() {
            return "选择所在省份";
        }

        @Override
        public void onInitialize(PreferenceScreen screen) {
            // Keys are the numeric ids that getNextStep parses, and titles are the displayed
            // names; a new entry needs an integer key.
            addPreference(screen, "110000", "北京市", true);
            addPreference(screen, "120000", "天津市", true);
            addPreference(screen, "130000", "河北省", true);
            addPreference(screen, "140000", "山西省", true);
            addPreference(screen, "150000", "内蒙古自治区", true);
            addPreference(screen, "210000", "辽宁省", true);
            addPreference(screen, "220000", "吉林省", true);
            addPreference(screen, "230000", "黑龙江省", true);

            addPreference(screen, "310000", "上海市", true);
            addPreference(screen, "320000", "江苏省", true);
            addPreference(screen, "330000", "浙江省", true);
            addPreference(screen, "340000", "安徽省", true);
            addPreference(screen, "350000", "福建省", true);
            addPreference(screen, "360000", "江西省", true);
            addPreference(screen, "370000", "山东省", true);
            addPreference(screen, "410000", "河南省", true);
            addPreference(screen, "420000", "湖北省", true);
            addPreference(screen, "430000", "湖南省", true);
            addPreference(screen, "440000", "广东省", true);
            addPreference(screen, "450000", "广西壮族自治区", true);
            addPreference(screen, "460000", "海南省", true);

            addPreference(screen, "500000", "重庆市", true);
            addPreference(screen, "510000", "四川省", true);
            addPreference(screen, "520000", "贵州省", true);
            addPreference(screen, "530000", "云南省", true);
            addPreference(screen, "540000", "西藏自治区", true);

            addPreference(screen, "610000", "陕西省", true);
            addPreference(screen, "620000", "甘肃省", true);
            addPreference(screen, "630000", "青海省", true);
            addPreference(screen, "640000", "宁夏回族自治区", true);
            addPreference(screen, "650000", "新疆维吾尔自治区", true);

            addPreference(screen, "710000", "台湾省", true);
            addPreference(screen, "810000", "香港特别行政区", true);
            addPreference(screen, "820000", "澳门特别行政区", true);
        }

    };
    WizardStep mCityStep = new WizardStep()
    {

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            // The chosen city id also becomes the area id, so schools and classes are requested
            // for the whole city.
            mCityId = Integer.parseInt(value.toString());
            mAreaId = mCityId;
            return mEduStageStep;
        }

        @Override
        public String getTitle() {
            return "选择所在城市";
        }

        @Override
        public void onInitialize(PreferenceScreen screen) {
            // Loads the province's child areas from the server; the screen stays empty if the
            // request fails.
            RequestAreas(mProvinceId, screen);
        }
    };
    WizardStep mAreaStep = new WizardStep()
    {

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            // Replaces the area id with the selected sub-area key before moving to the education
            // stage.
            mAreaId = Integer.parseInt(value.toString());
            return mEduStageStep;
        }

        @Override
        public String getTitle() {
            return "选择所在区域";
        }

        @Override
        public void onInitialize(PreferenceScreen screen) {
            // Lists the children of the selected city through the same RequestAreas call used for
            // cities.
            RequestAreas(mCityId, screen);
        }
    };

    WizardStep mEduStageStep = new WizardStep()
    {

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            // Key and title are the same text, so the stored stage is the displayed label.
            mEducateStage = value.toString();
            return mSchoolStep;
        }

        @Override
        public String getTitle() {
            return "选择教育阶段";
        }
        @Override
        public void onInitialize(PreferenceScreen screen) {
            addPreference(screen, "幼儿园", "幼儿园", true);
            addPreference(screen, "小学", "小学", true);
            addPreference(screen, "初中", "初中", true);
            addPreference(screen, "高中", "高中", true);
            addPreference(screen, "其它", "其它", true);
        }
    };

    WizardStep mSchoolStep = new WizardStep()
    {
        // Search text kept on this step object, so it survives each rebuild of the screen; empty
        // means no filter.
        String mNameToSearch = "";

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            WizardStep step = null;
            if(preference.getKey().equals("输入学校名称"))
            {
                mNameToSearch = value.toString();
                mResetScreen.run();
            }
            else
            {
                mSchoolName = value.toString();
                step = mGradeStep;
            }
            return step;
        }

        @Override
        public String getTitle() {
            return "选择学校";
        }

        @Override
        public void onInitialize(PreferenceScreen screen) {
            // Asks for schools in mAreaId whose names match mNameToSearch. Nothing, not even the
            // search box, is added if the request fails.
            AODeliver Request = new AODeliver();
            Request.AddInteger(mAreaId);
            Request.setName(mNameToSearch);
            AOList Result = new AOList();
            if(GeneralApplication.Request("RequestSchools", Request, Result))
            {
                Preference input = addEditPreference(screen, "输入学校名称",  "输入学校名称", mSchoolName);
                if(mNameToSearch.length() > 0)
                    input.setSummary("查询名称为" + mNameToSearch +"的学校");
                else
                    input.setSummary("在此输入可进行过滤查询");
                // Offers to create a school only when the search is at least 4 characters and no
                // result has exactly that name. A 6-character name absent from the results gets
                // its own entry; a 3-character one does not.
                if(mNameToSearch.length()>=4 && Result.FindByName(mNameToSearch)==null)
                    addPreference(screen, mNameToSearch, mNameToSearch, true).setSummary("如果确认您输入的["+ mNameToSearch + "]是正确的学校全名称，可点此创建该学校}");
                for(AutomaticObject ao: Result)
                {
                    addPreference(screen, ao.getName(), ao.getName(), true);
                }
            }
        }
    };
    WizardStep mGradeStep = new WizardStep()
    {

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            // The key is the year as text, so it parses straight to the enrollment year.
            mGradeYear = Integer.parseInt(value.toString());
            return mClassStep;
        }

        @Override
        public String getTitle() {
            return "选择入学年份";
        }
        @Override
        public void onInitialize(PreferenceScreen screen) {
            // getYear counts from 1900 and getMonth from 0, so months 0–6 (January to July) step
            // back one year. In the fourth month of year Y the list runs Y-1 down to Y-6; from
            // August it runs Y down to Y-5.
            int year = new Date().getYear() + 1900;
            if(new Date().getMonth() < 7)
                year--;
            // Offers six consecutive years, newest first.
            for(int i=0; i<6; i++)
            {
                String yearStr = Integer.toString(year - i);
                addPreference(screen, yearStr, yearStr +"级", true);
            }
        }
    };

    WizardStep mClassStep = new WizardStep()
    {

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            // Takes either the typed class name or the chosen fixed entry.
            mClassName = value.toString();
            return mInputStep;
        }

        @Override
        public String getTitle() {
            return "选择班级";
        }

        @Override
        public void onInitialize(PreferenceScreen screen) {
            // A free-text entry for any class name comes first, then fixed classes one to
            // nineteen.
            addEditPreference(screen, "新的班级名称",  "新的班级名称", mClassName);
            addPreference(screen, "一班", "一班", true);
            addPreference(screen, "二班", "二班", true);
            addPreference(screen, "三班", "三班", true);
            addPreference(screen, "四班", "四班", true);
            addPreference(screen, "五班", "五班", true);
            addPreference(screen, "六班", "六班", true);
            addPreference(screen, "七班", "七班", true);
            addPreference(screen, "八班", "八班", true);
            addPreference(screen, "九班", "九班", true);
            addPreference(screen, "十班", "十班", true);
            addPreference(screen, "十一班", "十一班", true);
            addPreference(screen, "十二班", "十二班", true);
            addPreference(screen, "十三班", "十三班", true);
            addPreference(screen, "十四班", "十四班", true);
            addPreference(screen, "十五班", "十五班", true);
            addPreference(screen, "十六班", "十六班", true);
            addPreference(screen, "十七班", "十七班", true);
            addPreference(screen, "十八班", "十八班", true);
            addPreference(screen, "十九班", "十九班", true);

            AODeliver Request = new AODeliver();
            // A negative mAreaId is replaced by the negated city id. For example, mAreaId -5 with
            // mCityId 320100 sends -320100; otherwise mAreaId is sent as is.
            Request.AddInteger(mAreaId<0 ? -mCityId : mAreaId);
            Request.AddInteger(mGradeYear);
            Request.AddName(mSchoolName);
            Request.AddName(mEducateStage);
            AOList Result = new AOList();
            if(GeneralApplication.Request("RequestClasses", Request, Result))
            {
                for(AutomaticObject ao :Result)
                {
                    // Server classes are added only when no preference with that key exists yet,
                    // so names already in the fixed list appear once.
                    if(findPreference(ao.getName())==null)
                        addPreference(screen, ao.getName(), ao.getName(), true);
                }
            }
        }
    };

    WizardStep mInputStep = new WizardStep()
    {
        // After the user confirms the creation message, finds the new student by true name. If
        // found, it offers to open SMS notification setup.
        private DialogInterface.OnClickListener mAskToBindSMS = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStudent = (PSTStudent)PSTApplication.User.findRelationship(mTrueName).getPerson();
                if(mStudent != null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ManageStudentActivity.this);
                    builder.setTitle("提示").setMessage("您可能需要将接收到的学校通知短信进行上传分享，是否现在就进行设置呢？\n如果不是很确定的话以后也可以在学生概况界面中点击通知设置进行设置。");
                    builder.setPositiveButton("转到通知设置界面", mGoSMSSetup)
                            .setNegativeButton("不，以后再设置", null);
                    builder.show();
                }
            }
        };
        // Relies on mStudent having been set by mAskToBindSMS just before this dialog appeared.
        private DialogInterface.OnClickListener mGoSMSSetup = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ManageStudentActivity.this, SMSBindActivity.class);
                intent.putExtra("StudentID", mStudent.getID().toString());
                startActivity(intent);
            }
        };

        @Override
        public WizardStep getNextStep(Preference preference, Object value) {
            // "Finish" first needs a user name, then checks it with the server. The remaining
            // checks run only if that request succeeds: true name, sex chosen, phone empty or 11
            // characters, and relationship. The first failing check shows a toast.
            if(preference.getKey().equals("Finish"))
            {
                if(mUserName==null || mUserName.length()<1)
                {
                    WidgetFunctions.ShowToast("请输入用户名！");
                }
                else
                {
                    AODeliver Request = new AODeliver();
                    Request.setName(mUserName);
                    AOList Result = new AOList();
                    //检查用户名合法性
                    if(GeneralApplication.Request("RequestUserName", Request, Result))
                    {
                        if(mTrueName==null || mTrueName.length()<1)
                        {
                            WidgetFunctions.ShowToast("请输入真实姓名！");
                        } else if(mSex==null) {
                            WidgetFunctions.ShowToast("请选择性别！");
                        } else if((mPhoneNum!=null && mPhoneNum.length()>0 && mPhoneNum.length()!=11)) {
                            WidgetFunctions.ShowToast("请输入正确的电话号码！");
                        } else if(mRelationship==null || mRelationship.length()<1) {
                            WidgetFunctions.ShowToast("请选择" + mTrueName + "与您的关系！");
                        }
                        else
                        {
                            // A fresh request carries the user id, then area and year as integers,
                            // then school, class, user name, true name and sex as names, then
                            // stage, phone and relationship as strings.
                            Request = new AODeliver();
                            Result = new AOList();
                            Request.setID(PSTApplication.User.getID());
                            Request.AddInteger(mAreaId);
                            Request.AddInteger(mGradeYear);
                            Request.AddName(mSchoolName);
                            Request.AddName(mClassName);
                            Request.AddName(mUserName);
                            Request.AddName(mTrueName);
                            Request.AddName(mSex);
                            Request.AddString(mEducateStage);
                            Request.AddString(mPhoneNum==null? "" : mPhoneNum);
                            Request.AddString(mRelationship);

                            if(GeneralApplication.Request("CreateStudent", Request, Result))
                            {
                                // Result 0 is the notification and result 1 the new relationship.
                                // The notification's content is shown in a dialog whose OK button
                                // leads to mAskToBindSMS.
                                PSTNotification notification = (PSTNotification) Result.get(0);
                                PSTApplication.User.getNotifications().add(notification);
                                PSTApplication.User.getRelationships().add(Result.get(1));
                                // Waits on the request queue before flagging MainActivity and
                                // resetting the wizard.
                                WidgetFunctions.WaitForRequestQueue.run();
                                MainActivity.setStudentChanged();
                                reset();

                                AlertDialog.Builder builder = new AlertDialog.Builder(ManageStudentActivity.this);
                                builder.setTitle("提示");
                                builder.setMessage(notification.getContent());
                                builder.setPositiveButton("确定", mAskToBindSMS);
                                builder.show();
                            }
                            else
                                WidgetFunctions.ShowToast(mTrueName + "添加失败！");
                        }
                    }
                }
            }
            else
            {
                // Other entries store their value in the field matching their key and show it as
                // the summary.
                preference.setSummary(value.toString());
                if(preference.getKey() == "UserName")
                    mUserName = value.toString();
                else if(preference.getKey() == "TrueName")
                    mTrueName = value.toString();
                else if(preference.getKey() == "Sex")
                    mSex = value.toString();
                else if(preference.getKey() == "PhoneNum")
                    mPhoneNum = value.toString();
                else if(preference.getKey() == "Relationship")
                    mRelationship = value.toString();
            }
            return null;
        }

        @Override
        public String getTitle() {
            return "输入学生信息";
        }
        @Override
        public void onInitialize(PreferenceScreen screen) {
            // Edit entries are prefilled from the shared fields. The sex list is not, although
            // mSex keeps any earlier choice.
            addEditPreference(screen, "UserName", "用户名", mUserName).setSummary("必须填写");
            addEditPreference(screen, "TrueName", "真实姓名", mTrueName).setSummary("必须填写");
            addListPreference(screen, "Sex", "性别", "男", "女").setSummary("必须选择");
            addEditPreference(screen, "PhoneNum", "电话号码", mPhoneNum);
            addRelationshipPreference(screen).setSummary("必须选择");
            addPreference(screen, "Finish", "完成", true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowState(true);
    }

    @Override
    protected WizardStep getFirstStep() {
        // The wizard always opens on the student list.
        return mStudentStep;
    }

    /**
     * Relationship options depend on the user's sex, "男" or "女". For any other value no preference
     * is added and null is returned.
     */
    Preference addRelationshipPreference(PreferenceGroup pg)
    {
        Preference pf = null;
        if(PSTApplication.User.getSex().equals("男"))
            pf = WizardStep.addListPreference(pg, "Relationship", "您是他的/她的...", "父亲", "爷爷", "外公", "叔伯", "舅舅", "兄弟", "其他");
        else if(PSTApplication.User.getSex().equals("女"))
            pf = WizardStep.addListPreference(pg, "Relationship", "您是他的/她的...", "母亲", "奶奶", "外婆", "姑姑", "姨妈", "姐妹", "其他");
        return pf;
    }

    /**
     * Expects result 0 to be an AODeliver whose integers and names are parallel lists. Entry i
     * gets the id as key and the name as title, and the loop runs over the integers' size.
     */
    void RequestAreas(int AreaID, PreferenceGroup pg)
    {
        AODeliver Request = new AODeliver();
        Request.AddInteger(AreaID);
        AOList Result = new AOList();
        if(GeneralApplication.Request("RequestAreas", Request, Result))
        {
            AODeliver deliver = (AODeliver) Result.get(0);
            for(int i=0; i<deliver.getIntegers().size(); i++)
            {
                String Text = deliver.getNames().get(i);
                WizardStep.addPreference(pg, deliver.getIntegers().get(i).toString(), Text, true);
            }
        }
    }

}
