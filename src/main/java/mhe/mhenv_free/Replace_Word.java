/*
 * Keeps the list of word replacement rules used for speech text, stores them in mhenv/speech.dic
 * under the SD path, and acts as the ListView adapter that shows them. setting_diag calls
 * load_item first, so the file is read before the list is shown. Tapping a row opens an edit
 * dialog on a copy of the rule, and a long press opens a delete dialog. Every change is written
 * back with save_item. replace walks the list as it stands, so later rules see the output of
 * earlier ones.
 */
package mhe.mhenv_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/// ファイルの説明・覚書
/*
読み上げで単語を置き換える
*/

public class Replace_Word extends BaseAdapter{
	/**
	 * Set after the first load so later calls return at once; nothing in this class clears it, so
	 * the file is read at most once per instance.
	 */
	boolean load_f=false;
	/**
	 * Rules in display and application order; a rule's index here is what item_no refers to.
	 */
	ArrayList<replace_item> item_list=new ArrayList<replace_item>();
	private LayoutInflater mInflater = null;
	/**
	 * Working copy edited by mente_diag. An item_no at or past the list size means the copy is
	 * appended rather than copied into an existing rule.
	 */
	replace_item mente_item=null;

	/**
	 * One rule: src is searched for, dst replaces it, seiki selects replaceAll over literal
	 * replace, and use enables the rule. item_no is only refreshed when the rule is opened for
	 * edit or delete.
	 */
	class replace_item{
		String src="";
		String dst="";
		boolean seiki=false;
		boolean use=true;
		int item_no=-1;
	}

	/**
	 * Parses records of four NUL-terminated fields: seiki flag, use flag, src, dst. A flag of 0 is
	 * false and any other integer is true. Example: the fields 1, 0, a, b give a disabled seiki
	 * rule from a to b. Parsing stops at the first incomplete record or non-integer flag, and the
	 * records read up to that point are kept.
	 */
	void load_item(){
		if(load_f)return;

		int s,e=0;
		int sn;

		String s_fn;
		byte fc[];
		String str="";

		s_fn=mhenv.sd_path+"mhenv/speech.dic";
		fc=mhenv.mhetmp.sd.read_sd_file(s_fn,mhenv.mhetmp);

		while(true){
			try {
				str=new String(fc);
			}
			catch(Exception e2){
			}

			// e holds the index just past the previous record's final NUL, so each pass starts at
			// the next record.
			s=e;
			e=str.indexOf("\0",s);
			if(e<0)break;
			replace_item ri=new replace_item();

			try {
				sn=Integer.parseInt(str.substring(s,e));
				if(sn==0){
					ri.seiki=false;
				} else {
					ri.seiki=true;
				}
			}
			catch(Exception e2){
				System.out.println("speech dic load error:");
				e2.printStackTrace();
				break;
			}


			s=e+1;
			e=str.indexOf("\0",s);
			if(e<0)break;
			try {
				sn=Integer.parseInt(str.substring(s,e));
				if(sn==0){
					ri.use=false;
				} else {
					ri.use=true;
				}
			}
			catch(Exception e2){
				System.out.println("speech dic load error:");
				e2.printStackTrace();
				break;
			}


			s=e+1;
			e=str.indexOf("\0",s);
			if(e<0)break;
			ri.src=str.substring(s,e);

			s=e+1;
			e=str.indexOf("\0",s);
			if(e<0)break;
			ri.dst=str.substring(s,e);
			// Steps past dst's terminator so the next pass begins at the following record.
			e+=1;

			item_list.add(ri);
		}

		load_f=true;
	}

	/**
	 * Writes the whole list in the layout load_item reads: per rule, two digit flags, src and dst,
	 * each followed by NUL. getBytes and new String in load_item both use the platform default
	 * charset.
	 */
	void save_item(){
		int i;
		String str="";
		String s_fn;
		byte fc[];
		replace_item ri;

		s_fn=mhenv.sd_path+"mhenv/speech.dic";

		for(i=0;i<item_list.size();i++){
			ri=item_list.get(i);
			if(ri.seiki){
				str+="1\0";
			} else {
				str+="0\0";
			}
			if(ri.use){
				str+="1\0";
			} else {
				str+="0\0";
			}
			str+=ri.src+"\0";
			str+=ri.dst+"\0";
		}

		fc=str.getBytes();
		mhenv.mhetmp.sd.write_data(s_fn,fc);
	}

	/**
	 * Runs each enabled rule with a non-empty src over the running result. For seiki rules, src is
	 * a regular expression and dst may use group references such as $1. If such a rule throws, it
	 * is printed and skipped, and the text keeps its value from before that rule. Other rules
	 * replace every literal occurrence.
	 */
	String replace(String org){
		int i;
		String n=org;
		replace_item ri;

		for(i=0;i<item_list.size();i++){
			ri=item_list.get(i);
			if(ri.use==false)continue;
			if(ri.src.length()<=0)continue;
			if(ri.seiki){
				try {
					n=n.replaceAll(ri.src, ri.dst);
				}
				catch(Exception e){
					System.out.println("talk error:"+e);
					continue;
				}
			} else {
				n=n.replace(ri.src, ri.dst);
			}
		}

		return n;
	}

	/**
	 * Edits a copy so that Cancel leaves the stored rule unchanged; mente_diag copies the fields
	 * back into the list entry at item_no only on Register.
	 */
	void change_item(final Context context,replace_item src){
		mente_item=new replace_item();
		mente_item.src=src.src;
		mente_item.dst=src.dst;
		mente_item.use=src.use;
		mente_item.seiki=src.seiki;
		mente_item.item_no=src.item_no;
		mente_diag(context);
	}

	/**
	 * Removes by the index stored in ri.item_no, not by object identity. If the list has since
	 * become shorter than that index, nothing is removed.
	 */
	void delete_diag(final Context context,final replace_item ri){
		new AlertDialog.Builder(context)
			.setTitle("単語削除")
			.setMessage("「"+ri.src+"」を削除します")
			.setPositiveButton("削除",new DialogInterface.OnClickListener(){// ボタンが押された時
				@Override
				public void onClick(DialogInterface dialog, int which){
					Handler handler=new Handler();
					// The removal runs in a posted Runnable, after the click handler has returned.
					handler.post(new Runnable(){
						public void run(){
							if(ri.item_no<item_list.size()){
								item_list.remove(ri.item_no);
								mhenv.mhetmp.mheview.repw.notifyDataSetChanged();
								Toast.makeText(context, "削除しました", Toast.LENGTH_SHORT).show();
								save_item();
							}
						}
					});
				}
			})
			.setNegativeButton("中止",new DialogInterface.OnClickListener(){// ボタンが押された時
				@Override
				public void onClick(DialogInterface dialog, int which){
				}
			})
			.show();
	}

	/**
	 * Each checkbox writes its flag on mheview and saves it through setting.save_setting_boolean
	 * as soon as it changes. load_item runs before the list is attached. mInflater is taken from
	 * the first context and later used by getView.
	 */
	public void setting_diag(final Context context){
		load_item();

		if(mInflater==null){
			mInflater=LayoutInflater.from(context);
		}

		//layout ------------------------------------------
		LinearLayout ll=new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.MATCH_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		final CheckBox cb1=new CheckBox(context);
		cb1.setText("読点で切って読む");
		cb1.setChecked(mhenv.mhetmp.mheview.touten_cut_f);
		cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				mhenv.mhetmp.mheview.touten_cut_f=isChecked;
				setting.save_setting_boolean(context,"touten_cut_f",isChecked);
				System.out.println("cb1:"+isChecked);
			}
		});

		final CheckBox cb2=new CheckBox(context);
		cb2.setText("登録単語を置き換えて読む");
		cb2.setChecked(mhenv.mhetmp.mheview.use_dic_f);
		cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				mhenv.mhetmp.mheview.use_dic_f=isChecked;
				setting.save_setting_boolean(context,"use_dic_f",isChecked);
				System.out.println("cb2:"+isChecked);
			}
		});

		final CheckBox cb3=new CheckBox(context);
		cb3.setText("ルビを読む");
		cb3.setChecked(mhenv.mhetmp.mheview.use_rubi_f);
		cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				mhenv.mhetmp.mheview.use_rubi_f=isChecked;
				setting.save_setting_boolean(context,"use_rubi_f",isChecked);
				System.out.println("cb3:"+isChecked);
			}
		});

		Button button=new Button(context);
		button.setText("単語追加");
		button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// A new rule gets item_no equal to the current size, which mente_diag's save
				// handler treats as an append.
				mente_item=new replace_item();
				mente_item.src="";
				mente_item.dst="";
				mente_item.use=true;
				mente_item.seiki=false;
				mente_item.item_no=item_list.size();
				mente_diag(context);
			}
		});

		TextView tx=new TextView(context);
		tx.setText("【登録単語】");

		ListView ls=new ListView(context);
		ls.setAdapter(this);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter,View view,int position,long id){
				replace_item ri=item_list.get(position);
				// item_no is reset from the tapped position on every tap, because positions shift
				// after deletions.
				ri.item_no=position;
				change_item(context,ri);
			}

		});

		ls.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter,View view,int position,long id){
				replace_item ri=item_list.get(position);
				ri.item_no=position;
				delete_diag(context,ri);
				return true;
			}

		});

		// Views are added in this order, which differs from the order they were created.
		ll.addView(cb3);
		ll.addView(cb1);
		ll.addView(cb2);
		ll.addView(tx);
		ll.addView(button);
		ll.addView(ls);

		//dialog ------------------------------------------
		new AlertDialog.Builder(context)
			.setView(ll)
			.setTitle("読み上げ設定")
			.show();
	}

	/**
	 * Needs mente_item set beforehand by change_item or the add button. The form has no use
	 * checkbox, so use keeps the value of the source rule, or true for a new rule.
	 */
	void mente_diag(Context context){
		//layout ------------------------------------------
		LinearLayout ll=new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.MATCH_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		final CheckBox cb1=new CheckBox(context);
		cb1.setText("正規表現で置換する");
		cb1.setChecked(mente_item.seiki);

		final EditText et1=new EditText(context);
		et1.setText(mente_item.src);
		et1.setSingleLine(true);

		final EditText et2=new EditText(context);
		et2.setText(mente_item.dst);
		et2.setSingleLine(true);

		TextView tx1=new TextView(context);
		tx1.setText("置換元");
		TextView tx2=new TextView(context);
		tx2.setText("置換先");

		ll.addView(tx1);
		ll.addView(et1);
		ll.addView(tx2);
		ll.addView(et2);
		ll.addView(cb1);

		//dialog ------------------------------------------
		new AlertDialog.Builder(context)
			.setView(ll)
			.setTitle("単語登録")
			.setPositiveButton("登録",new DialogInterface.OnClickListener(){// ボタンが押された時
				@Override
				public void onClick(DialogInterface dialog, int which){
					mente_item.seiki=cb1.isChecked();
					mente_item.src=et1.getText().toString();
					mente_item.dst=et2.getText().toString();
System.out.println("change:"+mente_item.item_no+" "+mente_item.src+" "+mente_item.dst+" "+mente_item.seiki);

					Handler handler=new Handler();
					handler.post(new Runnable(){
						public void run(){
							// An append adds mente_item itself to the list; an edit copies its
							// fields into the existing entry, so the list keeps its own object.
							if(mente_item.item_no>=item_list.size()){
								item_list.add(mente_item);
							} else {
								replace_item ri=item_list.get(mente_item.item_no);
								ri.src=mente_item.src;
								ri.dst=mente_item.dst;
								ri.seiki=mente_item.seiki;
								ri.use=mente_item.use;
							}
							mhenv.mhetmp.mheview.repw.notifyDataSetChanged();
							save_item();
						}
					});
				}
			})
			.setNegativeButton("中止",new DialogInterface.OnClickListener(){// ボタンが押された時
				@Override
				public void onClick(DialogInterface dialog, int which){
				}
			})
			.show();
	}

//ListViewの個々のパーツを保持するクラス
	class ViewHolder {
		TextView name;
		TextView space;
		CheckBox sel_cb;
		int dic_num;
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public Object getItem(int position){
		// Returns the position boxed, not the rule; code in this class reads item_list directly.
		return position;
	}

	@Override
	public int getCount(){
		if(item_list==null)return 0;
		return item_list.size();
	}

	/**
	 * Reuses recycled rows through the ViewHolder stored as the row's tag. mInflater must already
	 * be set, which setting_diag does before it attaches this adapter.
	 */
	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		ViewHolder holder;
		if(convertView ==null){
			convertView=mInflater.inflate(R.layout.dic_list,null);
			holder =new ViewHolder();
			holder.name=(TextView) convertView.findViewById(R.id.tag_name);
			holder.space=(TextView) convertView.findViewById(R.id.tag_space);
			holder.sel_cb=(CheckBox) convertView.findViewById(R.id.tag_sel_checkbox);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}

		replace_item ri=item_list.get(position);

		if(ri.seiki==false){
			holder.name.setText(ri.src+"\n　⇒ "+ri.dst);
		} else {
			holder.name.setText(ri.src+"　(正規表現)\n　⇒ "+ri.dst);
		}

		holder.space.setText("　");

		// The checkbox id is set to the row position so that the listener can find its rule
		// through getId. Each bind sets a new listener, replacing the one left by an earlier bind
		// of a recycled row.
		holder.sel_cb.setId(position);
		holder.sel_cb.setChecked(ri.use);
		holder.dic_num=position;
		holder.sel_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				int id=buttonView.getId();
				replace_item ri=item_list.get(id);
				ri.use=isChecked;
				save_item();
			}
		});
		return convertView;
	}
}
