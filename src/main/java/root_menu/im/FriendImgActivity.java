/*
 * Shows a profile card for a friend or a colleague, chosen in onCreate from the Friend and
 * Colleagues intent extras, and fills the shared TextViews through initFriend or initColleague. A
 * friend's card takes its basic fields from the Friend object and the rest from a queryUserInfo.do
 * request. A colleague's card is filled from the Colleagues object alone. The single onClick
 * routes taps by view id to calling, mailing, deleting the friend, opening a resume page,
 * chatting, sending a friend request, or copying the card into the phone's contacts through
 * Insert. The dialog field holds the most recently opened dialog, and the cancel and delete cases
 * close it.
 */
package root_menu.im;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.mail.WriteMail;

import bean.Colleagues;

import com.ralvevan.comm.bean.BaseJsonBean;
import com.ralvevan.im.bean.Friend;
import com.ralvevan.im.bean.UserInfo;
import com.ralvevan.im.bean.WrapUserInfo;
import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import root_menu.RootMenuActivity;
import root_menu.view.DrawableTextView;

import tools.CommonUtil;
import tools.StringUtil;

import web.Browser.X5Browser;

public class FriendImgActivity extends BarterActivity {

	private Button btn_send;
	/**
	 * Set from the Friend extra or found in Global.FriendsDataList; when it is still null after
	 * onCreate the card is a colleague's, which the icon case relies on.
	 */
	private Friend friend;
	/**
	 * Read when there is no Friend extra, and passed on to SendFriendRequestActivity when a friend
	 * request is made.
	 */
	Colleagues colleague;
	TextView name, mobile, email, company_name;
	DrawableTextView tongbu;
	/**
	 * Holds the dialog last opened by onClick; each new dialog replaces it, and the cancel, delete
	 * and image-tap handlers close whichever one it holds at that moment.
	 */
	Dialog dialog;
	/**
	 * Large avatar URL, set only when the queryUserInfo.do response arrives; until then it is
	 * null, so tapping a friend's icon shows nothing.
	 */
	String friendHeadImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.friend_img);
		super.onCreate(savedInstanceState);
		// Both extras are read here, and either may be absent.
		friend = (Friend) getIntent().getSerializableExtra("Friend");
		colleague = (Colleagues) getIntent().getSerializableExtra("Colleagues");

		tongbu = (DrawableTextView) this.findViewById(R.id.tongbu);
		Button left = (Button) this.findViewById(R.id.left);
		Drawable back = getResources().getDrawable(R.drawable.selector_back);
		// 这一步必须要做,否则不会显示.
		back.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(back, null, null, null);

		name = (TextView) this.findViewById(R.id.name);
		mobile = (TextView) this.findViewById(R.id.mobile);
		email = (TextView) this.findViewById(R.id.email);
		company_name = (TextView) this.findViewById(R.id.company_name);

		btn_send = (Button) this.findViewById(R.id.btn_send);

		// One of the two extras must be present. With no Friend extra, the Colleagues extra is
		// read at once. A colleague marked "Y" is shown as a friend, taken from
		// Global.FriendsDataList by matching usercode to friend id; one missing from it is shown as
		// a colleague.
		if (friend == null
				&& !"Y".equals(colleague.getIsFriend())) {
			initColleague();
		} else {
			if (friend == null){
				// Searched only for a colleague marked as a friend; the loop stops at the first id
				// match.
				for(Friend f : Global.FriendsDataList){
					if(f.getId().equals(colleague.getUsercode())){
						friend = f;
						break;
					}
				}
			}
			if (friend == null)
				initColleague();
			else
				initFriend();
		}
	}

	/**
	 * Fills the card from the Colleagues object alone, with no network request; the texts it sets
	 * on medi and btn_send decide what later taps do.
	 */
	private void initColleague() {
		// Only a friend can be deleted, so the right button is hidden here.
		this.findViewById(R.id.right).setVisibility(View.GONE);
		// A non-empty resume URL makes the register button visible and stores the URL in its tag,
		// where the register case reads it.
		if(!StringUtil.isNull(colleague.getResumeurl())){
			Button register = (Button) this.findViewById(R.id.register);
			register.setVisibility(View.VISIBLE);
			register.setTag(colleague.getResumeurl());
		}
		
		TextView medi = (TextView) this.findViewById(R.id.medi);
		// There are three cases. On the user's own card (imid equals the signed-in usercode) the
		// send button is hidden, and an empty imid hides it as well. Otherwise the button is
		// relabelled as a friend request, and the btn_send case checks that exact label to open
		// SendFriendRequestActivity instead of chat.
		if (Global.userInfo.getUsercode().equals(colleague.getImid())) {
			medi.setText("我的信息");
			btn_send.setVisibility(View.GONE);
		} else if (StringUtil.isNull(colleague.getImid())) {
			medi.setText("同事信息");
			btn_send.setVisibility(View.GONE);
		} else {
			medi.setText("同事信息");
			btn_send.setText("申请添加好友");
		}
		if ("F".equals(colleague.getSex())) {
			ImageView sex = (ImageView) this.findViewById(R.id.sex);
			sex.setImageResource(R.drawable.woman);
		}
		// Contact details show only when the colleague allows it or the card is the user's own.
		// Otherwise both fields get the placeholder 加好友后可见, which the call and send_mail cases
		// compare against to refuse. The sync button is made visible only in the first case.
		if ("Y".equals(colleague.getIsSeeContacts())
				|| Global.userInfo.getUsercode().equals(colleague.getImid())) {
			tongbu.setVisibility(View.VISIBLE);
			mobile.setText(colleague.getMobile());
			email.setText(colleague.getEmail());
		} else {
			mobile.setText("加好友后可见");
			email.setText("加好友后可见");
		}
		name.setText(colleague.getName());

		TextView gangwei = (TextView) this.findViewById(R.id.gangwei);
		gangwei.setText(colleague.getGangwei());
		TextView deptname = (TextView) this.findViewById(R.id.deptname);
		deptname.setText(colleague.getDeptname());
		company_name.setText(colleague.getOrgname());

		// The small avatar is fetched asynchronously; the handler gets the Bitmap in msg.obj,
		// ignores null and shows it cropped to a circle.
		final String s = colleague.getuHeadImg();
		if (!StringUtil.isNull(s)) {
			FNApplication.loaderimg.downloadImage(s, 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bitmap b = (Bitmap) msg.obj;
					if(b != null){
						ImageView icon = (ImageView) findViewById(R.id.icon);
						icon.setImageBitmap(app.getcircleBitmap(b));
					}

				}
			});
		}
	}

	/**
	 * Fills the card for a friend. Name, mobile and avatar come from the Friend object, while
	 * email, company, department, post, resume link and large avatar arrive later from
	 * queryUserInfo.do. Unlike initColleague, it keeps the right button, shown with the delete
	 * icon, and leaves btn_send's label alone, so that button opens chat.
	 */
	public void initFriend() {
		Button right = (Button) this.findViewById(R.id.right);
		Drawable shan = getResources().getDrawable(R.drawable.shanchu);
		/// 这一步必须要做,否则不会显示.
		shan.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		right.setCompoundDrawables(shan, null, null, null);

		TextView medi = (TextView) this.findViewById(R.id.medi);
		medi.setText("好友信息");

		// A uSex of 0 shows the female icon; any other value keeps the layout's default.
		if (friend.getuSex() == 0) {
			ImageView sex = (ImageView) this.findViewById(R.id.sex);
			sex.setImageResource(R.drawable.woman);
		}
		tongbu.setVisibility(View.VISIBLE);
		mobile.setText(friend.getMobile());
		name.setText(friend.getuName());

		final String s = friend.getuHeadImg();
		if (!StringUtil.isNull(s)) {
			FNApplication.loaderimg.downloadImage(s, 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bitmap b = (Bitmap) msg.obj;
					if (b != null) {
						ImageView icon = (ImageView) findViewById(R.id.icon);
						icon.setImageBitmap(app.getcircleBitmap(b));
					}
				}
			});
		}

		// The URL template from Global.mapUrl takes the friend id as its only format argument, and
		// the response reaches the handler as a string in msg.obj.
		app.NetRequest(
				String.format(Global.mapUrl.get("queryUserInfo.do"),friend.getId()), 0,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						WrapUserInfo wui = new Gson().fromJson(msg.obj + "",
								WrapUserInfo.class);
						// The code is compared as text, so a numeric or a string 200 both pass.
						// Any other code, or a null parse result, leaves the later fields as the
						// layout set them.
						if (wui == null
								|| !"200".equals(wui.getCode() + ""))
							return;
						// Only the first entry of data is used.
						UserInfo userInfo = wui.getData().get(0);
						if (userInfo == null) {
							return;
						}
						if(!StringUtil.isNull(userInfo.getResumeurl())){
							Button register = (Button) FriendImgActivity.this.findViewById(R.id.register);
							register.setVisibility(View.VISIBLE);
							register.setTag(userInfo.getResumeurl());
						}
						
						email.setText(userInfo.getEmail());
						company_name.setText(userInfo.getOrgname());

						TextView deptname = (TextView) FriendImgActivity.this
								.findViewById(R.id.deptname);
						deptname.setText(userInfo.getDeptname());
						TextView gangwei = (TextView) FriendImgActivity.this
								.findViewById(R.id.gangwei);
						gangwei.setText(userInfo.getGangwei());
						
						// Kept for the icon case, which shows this larger image full screen.
						friendHeadImg = userInfo.getLargeAvatar();
					}
				}, "String");
	}

	/**
	 * Handles taps on the card and on the buttons inside the dialogs it opens, dispatching by view
	 * id.
	 */
	@SuppressLint("NewApi")
	public void onClick(View v) {
		Intent inte;
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			// The delete confirmation reuses friend_dialog with its delete button left at the
			// layout's text, which the delete case reads as a request to remove the friend.
			View deleteDialogView = View.inflate(this, R.layout.friend_dialog, null);
			dialog = new Dialog(this, R.style.root_menu_activity);
			dialog.setContentView(deleteDialogView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.FILL_PARENT,
					ActionBar.LayoutParams.FILL_PARENT));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			break;
		case R.id.icon:
			// A friend's large avatar comes from the queryUserInfo.do response; a colleague's
			// comes from the Colleagues object.
			String headimgs = friendHeadImg;
			if (friend == null) {
				headimgs = colleague.getLargeAvatar();
			}
			if(!StringUtil.isNull(headimgs)){
				// The view is created empty and filled when the download handler receives the
				// bitmap, so the dialog can be shown before the image arrives.
				ImageView imageView = new ImageView(this);
				FNApplication.loaderimg.downloadImage(headimgs, 0, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bitmap b = (Bitmap) msg.obj;
						if (b != null) {
							imageView.setImageBitmap(b);
						}
					}
				});

				// Tapping the picture closes the preview; dialog refers to this preview by then
				// because it is assigned just below, before show.
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
				dialog.setContentView(imageView);

				// The preview window is stretched to match the parent in both directions.
				Window window = dialog.getWindow();
				WindowManager.LayoutParams wl = window.getAttributes();
				wl.width = WindowManager.LayoutParams.MATCH_PARENT;
				wl.height = WindowManager.LayoutParams.MATCH_PARENT;
				dialog.onWindowAttributesChanged(wl);
				dialog.show();
			}
			break;

		case R.id.call:
		case R.id.contact_call:
			// The number is read back from the displayed text, so a hidden number reads as the
			// placeholder and is refused here.
			String num = mobile.getText() + "";
			if (StringUtil.isNull(num) || num.equals("加好友后可见")) {
				Toast.makeText(FriendImgActivity.this, "该用户电话号码为空或不可视", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			View callDialogView = View.inflate(this, R.layout.friend_dialog, null);
			// The confirm button is relabelled 确定 and carries the number in its tag; the delete
			// case uses that label to dial instead of deleting.
			Button Ok = (Button) callDialogView.findViewById(R.id.delete);
			TextView tito_title = (TextView) callDialogView.findViewById(R.id.tito);
			tito_title.setText("友情提示");
			TextView tito_content = (TextView) callDialogView
					.findViewById(R.id.content);
			tito_content.setText("您确定拨打这位好友电话？");
			Ok.setText("确定");
			Ok.setTag(num);

			dialog = new Dialog(this, R.style.root_menu_activity);
			dialog.setContentView(callDialogView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.FILL_PARENT,
					ActionBar.LayoutParams.FILL_PARENT));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			break;
		case R.id.delete:
			// One button id serves both dialogs. The label 确定 means the call confirmation, and any
			// other text means the delete confirmation opened by the right button.
			if ("确定".equals(((Button) v).getText() + "")) {
				call(v.getTag() + "");
			} else {
				// The template takes the signed-in usercode and the friend id, in that order.
				app.NetRequest(
						String.format(Global.mapUrl.get("delFriendByID.do"),
								Global.userInfo.getUsercode(), friend.getId()),
						0, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								try {
									BaseJsonBean bjb = new Gson().fromJson(
											msg.obj + "", BaseJsonBean.class);
									// Only a 200 code changes local state; any other code leaves
									// the friend and the screen as they are, and an exception
									// while parsing shows the error toast.
									if ("200".equals(bjb.getCode() + "")) {

										// The loop breaks right after the removal, because going
										// on with a for-each over a list just changed fails for
										// standard Java lists.
										for (Friend f : Global.FriendsDataList) {
											if (f.getId().equals(friend.getId())) {
												Global.FriendsDataList
														.remove(f);

												// Along with the list entry, the friend's unread
												// marker, chat history and stored new messages are
												// cleared; the new-message key is the friend id, an
												// underscore, then the usercode.
												RootMenuActivity.rma.adapter
														.removeNewMsg(friend
																.getId());
												// 删除该好友的聊天记录
												RW.deleteImMsg(
														FriendImgActivity.this,
														friend.getId());
												// 删除该好友的新消息
												RW
														.deleteNewMsg(
																FriendImgActivity.this,
																friend.getId()
																		+ "_"
																		+ Global.userInfo
																				.getUsercode());

												break;
											}
										}
										// The other user is then messaged about the deletion, the
										// message and friend-list screens are notified by
										// broadcast, and result code 4 is set before the card
										// closes.
										CommonUtil
												.SendMsg(
														220,
														friend.getId(),
														Global.userInfo
																.getName()
																+ "删除了好友:"
																+ friend.getuName());
										app.sendBroadcast(new Intent(
												"chat.newmessage"));
										app.sendBroadcast(new Intent(
												"add.friend"));

										FriendImgActivity.this.setResult(4);
										FriendImgActivity.this.finish();

									}
								} catch (Exception e) {
									Toast.makeText(FriendImgActivity.this, "删除好友异常",
											Toast.LENGTH_SHORT).show();
								}
							}
						}, "String");

			}
			// Closes the confirmation at once; the delete request finishes later in its handler.
			dialog.cancel();
			break;
		case R.id.cancel:
			dialog.cancel();
			break;
		case R.id.send_mail:
			// As in the call case, the address is read from the screen and the placeholder is
			// refused.
			String mail = email.getText() + "";
			if (StringUtil.isNull(mail) || mail.equals("加好友后可见")) {
				Toast.makeText(FriendImgActivity.this, "该用户没有电子邮箱或不可视",
						Toast.LENGTH_SHORT).show();
				break;
			}

			// The first entry of FNApplication.MailInfo is passed as the mailbox; when it is
			// empty, only a toast is shown.
			if (FNApplication.MailInfo.size() > 0) {
				inte = new Intent(FriendImgActivity.this, WriteMail.class);
				inte.putExtra("Recipients", mail);
				inte.putExtra("mailBoxName", FNApplication.MailInfo.get(0));
				startActivity(inte);
			} else {
				Toast.makeText(FriendImgActivity.this, "对不起，您未添加任何邮箱", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		case R.id.tongbu:
			// Looks for raw contacts whose display_name equals the shown name. The count only
			// picks the dialog text, since both branches insert a new contact on confirm.
			Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
			final ContentResolver resolver = this.getContentResolver();
			final Cursor cursor = resolver.query(uri, new String[] { "_id" },
					"display_name=?", new String[] { name.getText() + "" },
					null);
			cursor.moveToFirst();
			// Only the count is read, so the cursor is closed at once, whichever way the dialog ends.
			int count = cursor.getCount();
			cursor.close();
			if (count > 0) {
				View syncDialogView = View.inflate(this, R.layout.friend_dialog, null);
				Button delete = (Button) syncDialogView.findViewById(R.id.delete);
				Button cancel = (Button) syncDialogView.findViewById(R.id.cancel);
				TextView tito_title1 = (TextView) syncDialogView.findViewById(R.id.tito);
				tito_title1.setText("友情提示");
				TextView tito_content1 = (TextView) syncDialogView
						.findViewById(R.id.content);
				tito_content1.setText("发现同名联系人，是否新建联系人信息？");
				delete.setText("确定");

				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog != null) {
							dialog.cancel();
							cursor.close();

						}
					}
				});

				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Insert takes the four values as currently displayed; any exception,
							// such as a refused contacts permission, shows the permission toast.
							Insert(name.getText() + "", mobile.getText() + "",
									email.getText() + "",
									company_name.getText() + "");
							Toast.makeText(FriendImgActivity.this, "同步成功",
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {

							Toast.makeText(FriendImgActivity.this,
									"访问权限被关闭，请允许掌上福能访问手机通讯录", Toast.LENGTH_LONG).show();

						}
						dialog.cancel();
						cursor.close();
					}
				});
				dialog = new Dialog(this, R.style.root_menu_activity);
				dialog.setContentView(syncDialogView, new ActionBar.LayoutParams(
						ActionBar.LayoutParams.FILL_PARENT,
						ActionBar.LayoutParams.FILL_PARENT));
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();

			} else {
				View syncDialogView = View.inflate(this, R.layout.friend_dialog, null);
				Button delete = (Button) syncDialogView.findViewById(R.id.delete);
				Button cancel = (Button) syncDialogView.findViewById(R.id.cancel);
				TextView tito_title1 = (TextView) syncDialogView.findViewById(R.id.tito);
				tito_title1.setText("友情提示");
				TextView tito_content1 = (TextView) syncDialogView
						.findViewById(R.id.content);
				tito_content1.setText("您确定要将此联系人添加到手机通讯录？");
				delete.setText("确定");

				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog != null) {
							dialog.cancel();
							cursor.close();

						}
					}
				});

				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Insert(name.getText() + "", mobile.getText() + "",
									email.getText() + "",
									company_name.getText() + "");
							Toast.makeText(FriendImgActivity.this, "同步成功",
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(FriendImgActivity.this,
									"访问权限被关闭，请允许掌上福能访问手机通讯录", Toast.LENGTH_LONG).show();

						}
						dialog.cancel();
						cursor.close();
					}
				});

				dialog = new Dialog(this, R.style.root_menu_activity);
				dialog.setContentView(syncDialogView, new ActionBar.LayoutParams(
						ActionBar.LayoutParams.FILL_PARENT,
						ActionBar.LayoutParams.FILL_PARENT));
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();

			}

			break;
		case R.id.register:
			// The resume URL comes from the register button's tag, and the shown name is passed as
			// the medi extra.
			inte = new Intent(FriendImgActivity.this, X5Browser.class);
			inte.putExtra("medi", name.getText() + "");
			inte.putExtra("weburl", v.getTag() + "");
			inte.putExtra("NativeHead","1");
			inte.putExtra("zoom", true);
			startActivity(inte);
			break;
		case R.id.btn_send:
			// The label set in initColleague decides between a friend request and chat with the
			// friend's id; the card closes either way.
			if("申请添加好友".equals(btn_send.getText().toString())){
				inte = new Intent(FriendImgActivity.this, SendFriendRequestActivity.class);
				inte.putExtra("colleague", colleague);
				startActivity(inte);
			}else{
				inte = new Intent(FriendImgActivity.this, ChatingActivity.class);
				inte.putExtra("target", friend.getId());
				startActivity(inte);
			}
			finish();
			break;
		}
	}

	/**
	 * Creates a raw contact from empty values to get its id, then adds name, mobile, email and
	 * company rows to it. The same ContentValues is reused, so RAW_CONTACT_ID set once stays in
	 * every later row, while MIMETYPE is overwritten for each row and earlier keys stay in the
	 * map. Company is stored as a work postal address.
	 */
	public void Insert(String Name, String Mobile, String Email, String Company) {
		ContentValues values = new ContentValues();
		Uri rawContactUri = getContentResolver().insert(
				ContactsContract.RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);
		values.put(CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
		values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, Name);
		getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		// 电话
		values.put(
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, Mobile);
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		// 邮箱
		values.put(
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Email.DATA, Email);
		values.put(ContactsContract.CommonDataKinds.Email.TYPE,
				ContactsContract.CommonDataKinds.Email.TYPE_HOME);
		getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		// 公司
		values.put(
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
				Company);
		values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/**
	 * Rewrites the phone, email and postal rows of one raw contact, each update selected by raw
	 * contact id and MIME type. The ContentValues is not cleared between updates, so later updates
	 * also carry the values put before them.
	 */
	public void updateContact(String rawContactId, String Mobile, String Email,
			String Company) {
		ContentValues values = new ContentValues();
		values.put(CommonDataKinds.Phone.NUMBER, Mobile);
		values.put(CommonDataKinds.Phone.TYPE, Phone.TYPE_MOBILE);
		String where = CommonDataKinds.Phone.RAW_CONTACT_ID + "=? AND "
				+ CommonDataKinds.Phone.MIMETYPE + "=?";
		String[] selectionArgs = new String[] { rawContactId,
				CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
				where, selectionArgs);

		values.put(CommonDataKinds.Email.DATA, Email);
		values.put(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		where = CommonDataKinds.Email.RAW_CONTACT_ID + "=? AND "
				+ CommonDataKinds.Email.MIMETYPE + "=?";
		String[] selectionArgs1 = new String[] { rawContactId,
				CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
				where, selectionArgs1);

		values.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, Company);
		values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
		where = CommonDataKinds.StructuredPostal.RAW_CONTACT_ID + "=? AND "
				+ CommonDataKinds.StructuredPostal.MIMETYPE + "=?";
		String[] selectionArgs2 = new String[] {
				rawContactId,
				CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
				where, selectionArgs2);
	}

}
