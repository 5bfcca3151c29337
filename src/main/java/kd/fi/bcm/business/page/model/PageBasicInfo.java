/*
 * Holds the display and behaviour settings of one page control (key, caption, size, alignment,
 * font, required flag, label) and copies them onto a platform ControlAp in setDefaultStyle. The
 * constructor sets a fresh Style, font size 14 and left text alignment, and creates an empty
 * user-object map. Subclasses implement addToFront, which builds the control's metadata, and
 * bindCtrlMapping, which binds it to a form view at runtime. Style, entity metadata and the
 * custom-style callback are transient, so they are null after deserialization, and getStyle
 * recreates a default style on demand.
 */
package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.fel.common.StringUtils;

public abstract class PageBasicInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Serves as the key and id of the generated control and field in TextEditElement, so it must
	 * be unique within a form.
	 */
	private String sign;
	private String name;
	/** 用户操作数据存储*/
	private HashMap<String, Object> userObject;
	/**显示格式*/
	private transient Style style;
	/** 文字大小*/
	private int fontSize;
	/**控件宽度*/
	private LocaleString width;
	/**控件高度*/
	private LocaleString height;
	/**控件标签宽度*/
	private LocaleString labelWidth;
	/**标签方向*/
	private String labelDirection;
	/**居中，居左，居右，三种格式*/
	private String textAlign;
	/**字段居中，居左，居右*/
	private String fieldTextAlign;
	/** 是否必填 */
	private boolean mustInput = false;
	/** 是否显示字段名称 */
	private boolean showLabel = true;
	/** 元数据*/
	protected transient EntityMetadata entityMeta;
	/**客户自定义样式回调，客户需要对这个样式进行自定义的时候调用*/
	protected transient Consumer<ControlAp> customStyle;

	public EntityMetadata getEntityMeta() {
		return entityMeta;
	}
	public void setEntityMeta(EntityMetadata entityMeta) {
		this.entityMeta = entityMeta;
	}
	
	/**
	 * 获取文字对齐方式
	 * @return 返回对齐方式
	 */
	public String getTextAlign() {
		return textAlign;
	}

	/**
	 * 文字对齐方式   left居左、center居中、 right居右
	 * @param textAlign
	 */
	public final void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	/**
	 * 获取输入框文字对齐方式，未设置时默认居中
	 * @return 
	 */
	public String getFieldTextAlign() {
		// A null or empty value falls back to "center", while the label-side textAlign starts as
		// "left" from the constructor.
		if(StringUtils.isEmpty(fieldTextAlign)) {
			return "center";
		}
		return fieldTextAlign;
	}

	public void setFieldTextAlign(String fieldTextAlign) {
		this.fieldTextAlign = fieldTextAlign;
	}
	
	/**
	 * 标签位置
	 * @return
	 */
	public String getLabelDirection() {
		return labelDirection;
	}

	/**
	 * 标签位置
	 * @param labelDirection
	 */
	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}

	public int getFontSize() {
		return fontSize;
	}

	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	
	/**
	 * The setters called here are final, so a subclass cannot override them and run its code
	 * before its own fields are initialised.
	 */
	public PageBasicInfo() {
		setStyle(getDefaultStyle());
		setFontSize(14);
		setTextAlign("left");
		// Keys with no entry return null from getUserObject, and putting an existing key replaces
		// the earlier object.
		userObject = new HashMap<String, Object>();
	}
	
	/**
	 * 添加客户自己的业务对象（校验的时候用）
	 * @param key 对象标识
	 * @param obj 客户自己的业务对象
	 */
	public void addUserObject(String key, Object obj) {
		userObject.put(key, obj);
	}
	
	/**
	 * 取客户自己的业务对象（校验的时候用）
	 * @param key 对象标识
	 */
	public Object getUserObject(String key) {
		return userObject.get(key);
	}

	/**
	 * 获取宽度参数
	 * @return LocaleString
	 */
	public LocaleString getWidth() {
		return width;
	}

	/**
	 * @param width 宽度
	 */
	public void setWidth(LocaleString width) {
		this.width = width;
	}


	/**
	 * 获取高度参数
	 * @return LocaleString
	 */
	public LocaleString getHeight() {
		return height;
	}
	
	/**
	 * @param height 高度
	 */
	public void setHeight(LocaleString height) {
		this.height = height;
	}

	/**
	 * @return 返回标识
	 */
	public String getSign() {
		return sign;
	}

	/**
	 * @param 给定标识
	 */
	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * @return 返回名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param 给定名称
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 读取显示数据，绑定控件
	 * @param view 表单视图
	 */
	public abstract void bindCtrlMapping(IFormView view);

	/**
	 * 添加前端控件
	 */
	public abstract void addToFront();
	
	public Style getStyle() {
		// Needed because style is transient: after deserialization it is null, and this returns a
		// new default Style rather than the style set before serialization.
		if(this.style == null) {
			this.style = getDefaultStyle();
		}
		return style;
	}

	public final void setStyle(Style style) {
		this.style = style;
	}


	/**
	 * 可见性
	 * @return
	 */
	public String getVisible() {
		return visible;
	}

	/**
	 * 设置可见性
	 * @param visible
	 */
	public void setVisible(String visible) {
		this.visible = visible;
	}

	/**
	 * 可见性
	 */
	private String visible;
	
	/**
	 * 获取文本长度
	 * @return
	 */
	public int getLength() {
		// Defaults to 0 when setLength is never called.
		return maxLength;
	}

	/**
	 * 设置字符串长度
	 * @param maxLength
	 */
	public void setLength(int maxLength) {
		this.maxLength = maxLength;
	}
	/**
	 * 字符串长度
	 */
	private int maxLength;
	
	/**
	 * 默认控件显示格式
	 * @return 返回默认显示格式
	 */
	private Style getDefaultStyle() {
		return new Style();
	}
	
	/**
	 * 设置页面布局
	 * @param f7Field
	 */
	public void setDefaultStyle(ControlAp f7Field) {
		// Applies the shared settings; subclasses must set the field on a FieldAp before calling
		// this, because the mustInput branch calls getField().
		f7Field.setTextAlign(getTextAlign());
		f7Field.setHeight(new LocaleString("40px"));
		// An explicit height wins, otherwise the control gets 40px.
		if(getHeight()!=null) {
			f7Field.setHeight(getHeight());
		}else {
			f7Field.setHeight(new LocaleString("40px"));
		}
		f7Field.setFontSize(getFontSize());
		f7Field.setStyle(getStyle());
		
		// Without a width the control keeps whatever width it already has.
		if(getWidth() != null) {
			f7Field.setWidth(getWidth());
		}
		
		// Field-only settings apply only when the ControlAp is a FieldAp or a subclass. Label
		// direction starts as "h" and is replaced only when one is set, and label width falls back
		// to 70px through getLabelWidth.
		if(FieldAp.class.isAssignableFrom(f7Field.getClass())) {
			((FieldAp)f7Field).setFieldTextAlign(getFieldTextAlign());
			((FieldAp)f7Field).setLabelWidth(getLabelWidth());
			((FieldAp)f7Field).setLabelDirection("h");
			((FieldAp)f7Field).setFireUpdEvt(true);
			if(getLabelDirection() != null) {
				((FieldAp)f7Field).setLabelDirection(getLabelDirection());
			}
			
			// Only turns the required flag on and never clears one already set on the field.
			if(isMustInput()) {
				((FieldAp)f7Field).getField().setMustInput(true);
			}
			
			((FieldAp)f7Field).setShowTitle(isShowLabel());
		}
		
		//给予客户自定义的调整
		if(getCustomStyle() != null) {
			// Runs after every setting above, so the callback can override any of them.
			getCustomStyle().accept(f7Field);
		}
	}
	
	/**
	 * 是否必填
	 * @return
	 */
	public boolean isMustInput() {
		return mustInput;
	}

	/**
	 * 必填
	 */
	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
	
	/**
	 * 客户数据校验
	 * @param view 表单视图
	 */
	public void check(IFormView view) {
		
	}

	/**
	 * 是否显示标签
	 * @return
	 */
	private boolean isShowLabel() {
		return showLabel;
	}

	/**
	 * 设置标签显示
	 * @param showLabel
	 */
	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	/**
	 * 获取控件标签宽度
	 * @return LocaleString
	 */
	public LocaleString getLabelWidth() {
		// Returns a new 70px value on each call without storing it, so labelWidth stays null until
		// setLabelWidth is called.
		if(labelWidth == null) {
			return new LocaleString("70px");
		}
		return labelWidth;
	}

	/**
	 * 给定控件标签宽度
	 * @param labelWidth
	 */
	public void setLabelWidth(LocaleString labelWidth) {
		this.labelWidth = labelWidth;
	}

	public Consumer<ControlAp> getCustomStyle() {
		return customStyle;
	}

	/**
	 * 自定义样式回调， 本回调会在其他样式设置之后调用
	 * @param customStyle
	 */
	public void setCustomStyle(Consumer<ControlAp> customStyle) {
		this.customStyle = customStyle;
	}

	
	
	/**
	 * 获取基础资料编辑风格
	 * @return int 基础资料输入风格 
	 */
	public int getBasedataEditStyle() {
		return basedataEditStyle;
	}

	/**
	 * 用于设定基础资料编辑风格
	 * @param basedataEditStyle
	 */
	public void setBasedataEditStyle(int basedataEditStyle) {
		this.basedataEditStyle = basedataEditStyle;
	}
	
	/**
	 * 基础资料输入风格
	 */
	private int basedataEditStyle = 0;
	/**
	 * Passed to FieldAp.setLock by TextEditElement.addToFront.
	 */
	private String lock;
	
	public String getLock() {
		return lock;
	}

	
	public void setLock(String lock) {
		this.lock = lock;
	}

}
