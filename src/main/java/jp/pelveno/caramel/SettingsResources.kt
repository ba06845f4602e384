/*
 * Admin settings panels for shared tags and group folders, drawn with Compose over a
 * DriveSettingsController whose state.page supplies records as string maps plus a snapshot value.
 * A search list picks a record by id. The edit fields for that record are remembered against the
 * selected id and the page snapshot, so they reload when either changes. Edits go to
 * controller.change with an action name, a string parameter map and the record id. Most edits are
 * wrapped in a SettingConfirmation handed to the caller's confirm callback, so the change runs
 * only after the user accepts. Group folder extras arrive as JSON text inside record fields and
 * are parsed on every composition.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Renders nothing until the controller has a page. An empty selected id matches no record, so item
 * is null and the form creates a new tag. Name and level then default to empty and public.
 * Whenever the selection or the snapshot changes they are seeded again, which drops any unsaved
 * edits.
 */
@Composable fun SettingsTags(controller: DriveSettingsController, enabled: Boolean, confirm: (SettingConfirmation) -> Unit) { val page=controller.state.page?:return; var selected by remember{mutableStateOf("")}; val item=page.records.find{it["id"]==selected}; var name by remember(selected,page.snapshot){mutableStateOf(item?.get("name").orEmpty())}; var level by remember(selected,page.snapshot){mutableStateOf(item?.get("level")?:"public")}
    // The chooser is disabled only while the controller is busy, apart from enabled. Names are cut
    // to 255 characters as they are typed.
    Text("共通タグの作成・編集。公開は誰でも利用でき、制限付きは管理者が付与し、非表示は管理者だけに表示されます。"); ResourceChooser(page.records,selected,!controller.state.busy){selected=it}; OutlinedTextField(name,{name=it.take(255)},Modifier.fillMaxWidth(),enabled=enabled,label={Text("タグ名")},singleLine=true); SettingsSelect(level,linkedMapOf("public" to "公開","restricted" to "制限付き","invisible" to "非表示"),enabled){level=it}
    // Create and save share one confirmation path, and for create the id passed is empty. The new
    // button only clears local state, which makes item null again.
    Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){Button({confirm(SettingConfirmation(if(item==null)"タグを作成" else "タグを更新","「${name}」の設定を保存します。"){controller.change(if(item==null)"create" else "save",mapOf("name" to name,"level" to level),item?.get("id").orEmpty())})},enabled=enabled&&name.isNotBlank()){Text(if(item==null)"作成" else "更新")}; TextButton({selected="";name="";level="public"},enabled=enabled){Text("新規")}
    // Delete sends the stored name as confirm_name, not the edited field, so an unsaved rename
    // does not affect it.
    if(item!=null){TextButton({confirm(SettingConfirmation("タグを削除","「${item["name"]}」を削除します。ファイルに付いているこのタグも外れます。"){controller.change("delete",mapOf("confirm_name" to item.getValue("name")),item.getValue("id"))})},enabled=enabled){Text("削除")}}}
}
/**
 * Filtering is a case-insensitive substring match on name, and a record with no name matches only
 * an empty query. The empty message checks the unfiltered list, so a query with no hits shows
 * nothing. Selecting a row only reports its id, because the caller owns the selection.
 */
@Composable private fun ResourceChooser(list:List<Map<String,String>>,selected:String,enabled:Boolean,onSelect:(String)->Unit){var query by remember{mutableStateOf("")}; OutlinedTextField(query,{query=it},Modifier.fillMaxWidth(),label={Text("検索")},singleLine=true); Column(Modifier.fillMaxWidth().heightIn(max=170.dp).verticalScroll(rememberScrollState())){if(list.isEmpty())Text("まだ登録されていません。"); list.filter{(it["name"]?:"").contains(query,ignoreCase=true)}.forEach{TextButton({onSelect(it.getValue("id"))},Modifier.fillMaxWidth(),enabled=enabled){Text((if(selected==it["id"])"● " else "")+it.getValue("name"),Modifier.fillMaxWidth())}}}}
/**
 * choose takes a flag, a folder id and a callback that receives the picked ShareCandidate. Here
 * the flag is true with an empty id when adding groups, and false with the selected folder id when
 * adding managers.
 */
@Composable fun SettingsGroupFolders(controller:DriveSettingsController,enabled:Boolean,choose:(Boolean,String,(ShareCandidate)->Unit)->Unit,confirm:(SettingConfirmation)->Unit){
    val page=controller.state.page?:return; var selected by remember{mutableStateOf("")}; var newGroup by remember{mutableStateOf("")}; var delete by remember{mutableStateOf(false)}; var deleteText by remember{mutableStateOf("")}; ResourceChooser(page.records,selected,!controller.state.busy){selected=it}
    // Create calls change directly with no confirmation and clears the field right after the call,
    // whatever the result.
    Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp)){OutlinedTextField(newGroup,{newGroup=it.take(255)},Modifier.weight(1f),enabled=enabled,label={Text("グループフォルダ名")},singleLine=true); Button({controller.change("create",mapOf("name" to newGroup)); newGroup=""},enabled=enabled&&newGroup.isNotBlank()){Text("\u30b0\u30eb\u30fc\u30d7\u30d5\u30a9\u30eb\u30c0\u3092\u4f5c\u6210")}}; Text("\u4f5c\u6210\u5f8c\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u30b0\u30eb\u30fc\u30d7\u3092\u8ffd\u52a0\u3057\u3066\u304f\u3060\u3055\u3044\u3002",color=LocalCaramelPalette.current.muted,style=MaterialTheme.typography.bodySmall)
    // Returns here when nothing is selected or the selected id is missing from a new page, so
    // everything below renders only for a live record. acl is true only for the string "1".
    val item=page.records.find{it["id"]==selected}?:return; var name by remember(selected,page.snapshot){mutableStateOf(item.getValue("name"))}; var quota by remember(selected,page.snapshot){mutableStateOf(item.getValue("quota"))}; var acl by remember(selected,page.snapshot){mutableStateOf(item["acl"]=="1")}
    // A missing or non-numeric size shows as zero bytes.
    HorizontalDivider(); Text(item.getValue("name"),fontWeight=FontWeight.Bold,style=MaterialTheme.typography.titleMedium); val used=item["size"]?.toLongOrNull()?:0L; Text("使用量："+settingsBytes(used),color=LocalCaramelPalette.current.muted)
    // The preset list and the text field edit the same quota string. Picking 5 GB sets quota to
    // 5368709120 and replaces any typed value, while a typed value that matches no preset is still
    // kept.
    OutlinedTextField(name,{name=it.take(255)},Modifier.fillMaxWidth(),enabled=enabled,label={Text("フォルダ名")},singleLine=true); Text("容量の上限"); SettingsSelect(quota,linkedMapOf("-1" to "無制限","1073741824" to "1 GB","5368709120" to "5 GB","10737418240" to "10 GB","53687091200" to "50 GB","107374182400" to "100 GB"),enabled){quota=it}; OutlinedTextField(quota,{quota=it.take(17)},Modifier.fillMaxWidth(),enabled=enabled,label={Text("容量（バイト）")},singleLine=true); Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){Checkbox(acl,{acl=it},enabled=enabled); Text("詳細なアクセス権限を有効にする")}
    // Save is enabled only when something differs from the record, the name is not blank and quota
    // parses as a Long of at least -1. So "-2" or "10GB" disables the button, while "-1" is
    // allowed.
    val unchanged=item["name"]==name && item["quota"]==quota && (acl==(item["acl"]=="1")); val quotaValue=quota.toLongOrNull(); Button({confirm(SettingConfirmation("フォルダ設定を保存","「${item["name"]}」の名前・容量・詳細権限設定を変更します。詳細権限の切替は配下全体に適用され、保存済みルールの有効・無効も変わります。"){controller.change("save",mapOf("name" to name,"quota" to quota,"acl" to if(acl)"1" else "0"),selected)})},enabled=enabled&&!unchanged&&name.isNotBlank()&&quotaValue!=null&&quotaValue>=-1){Text("変更を保存")}
    // groups is read as an object mapping group id to an integer level. Missing or unparsable text
    // falls back to an empty object and shows the empty message.
    HorizontalDivider(); Text("アクセスするグループ",fontWeight=FontWeight.Medium); val groups=runCatching{wireJson.parseToJsonElement(item["groups"]?:"{}").jsonObject}.getOrElse{JsonObject(emptyMap())}; if(groups.isEmpty())Text("アクセスするグループはありません。")
    // Keyed so each group's edited level resets when the folder or snapshot changes
    groups.forEach{(id,value)->key(selected,id,page.snapshot){val initial=value.jsonPrimitive.int; var level by remember{mutableStateOf(initial)}; Column(Modifier.fillMaxWidth()){Text(id); SettingsPermissions(level,enabled){level=it}; Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){OutlinedButton({confirm(SettingConfirmation("グループの権限を保存","「${item["name"]}」に対する「$id」の権限を変更します。"){controller.change("group_set",mapOf("group" to id,"permissions" to level.toString()),selected)})},enabled=enabled&&level!=initial){Text("この権限を保存")}; TextButton({confirm(SettingConfirmation("グループを外す","「$id」から、このグループフォルダへのアクセスを外します。"){controller.change("group_remove",mapOf("group" to id),selected)})},enabled=enabled){Text("外す")}}}}}
    // Only the picked group's id is sent, with no permission level.
    OutlinedButton({ choose(true,""){person -> confirm(SettingConfirmation("グループを追加","「${person.displayName}」へ「${item["name"]}」の読み込み・書き込み・作成・削除・共有を許可します。追加後に権限を変更できます。"){controller.change("group_add",mapOf("group" to person.id),selected)})}},enabled=enabled){Text("アクセスするグループを追加")}
    // manage is read as an array of objects with id and type strings, and any type other than user
    // is labelled as a group. Removal sends manager_set with enabled "0" and the entry's own type.
    HorizontalDivider(); Text("詳細権限を管理できる人",fontWeight=FontWeight.Medium); val managers=runCatching{wireJson.parseToJsonElement(item["manage"]?:"[]").jsonArray}.getOrElse{JsonArray(emptyList())}; if(managers.isEmpty())Text("追加の管理者は指定されていません。"); managers.forEach{m->val id=m.jsonObject.getValue("id").jsonPrimitive.content; val type=m.jsonObject.getValue("type").jsonPrimitive.content; Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){Text("$id（${if(type=="user")"ユーザー" else "グループ"}）",Modifier.weight(1f)); TextButton({confirm(SettingConfirmation("権限の管理者を外す","$id の詳細権限管理を解除します。"){controller.change("manager_set",mapOf("type" to type,"id" to id,"enabled" to "0"),selected)})},enabled=enabled){Text("外す")}}}
    // Adding reuses manager_set with enabled "1" and the picked candidate's type and id.
    OutlinedButton({ choose(false,selected){person -> confirm(SettingConfirmation("権限の管理者を追加","${person.displayName} がこのグループフォルダの詳細権限を変更できるようにします。"){controller.change("manager_set",mapOf("type" to person.type,"id" to person.id,"enabled" to "1"),selected)})}},enabled=enabled){Text("権限を管理できる人を追加")}
    // Opening the dialog clears any text typed earlier.
    HorizontalDivider(); TextButton({delete=true;deleteText=""},enabled=enabled){Text("削除")}
    // The delete button is enabled only when the typed text exactly matches the stored folder
    // name, and that typed text is sent as confirm_name. This dialog is the only confirmation, and
    // it calls change directly.
    if(delete){AlertDialog({delete=false},confirmButton={Button({delete=false;controller.change("delete",mapOf("confirm_name" to deleteText),selected)},enabled=deleteText==item["name"]){Text("削除する")}},dismissButton={TextButton({delete=false}){Text("キャンセル")}},title={Text("グループフォルダを削除")},text={Column(verticalArrangement=Arrangement.spacedBy(10.dp)){Text("「${item["name"]}」と中のファイルを削除します。確認のためフォルダ名を入力してください。"); OutlinedTextField(deleteText,{deleteText=it},label={Text("フォルダ名")},singleLine=true)}})}
}
