/*
 * Holds one name/value pair of image metadata and renders it as an HTML line whose label and value
 * are translated for the default locale. initLocale must run first: it picks the translation table
 * and builds the name-to-position map that setName reads, so setName fails with a
 * NullPointerException before it. localize finds a string's position in the English table and
 * returns the entry at that same position in the chosen table. Tables and map are static, so every
 * instance shares them.
 */
package exif;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExifTag {

	/**
	 * Only these twelve names get a position; setName stores a name's array position in index, so
	 * reordering this array changes every index assigned afterwards.
	 */
	private static final String[] tagNames = new String[] {
		"Artist",
		"Make",
		"Model",
		"Lens",
		"Focal Length",
		"Aperture",
		"Max Aperture Value",
		"Exposure",
		"ISO Speed",
		"Exposure Bias",
		"Exposure Program",
		"Flash"
	};

	/**
	 * Parallel to both Chinese tables: the entry at position i here is translated by the entry at
	 * position i there, so all three must keep the same length and order. Value strings such as
	 * flash states share the table with field labels.
	 */
	private static final String[] englishLabels = new String[] {
		"JFIFVersion",
		"Image Description",
		"Image Width",
		"Image Height",
		"Bits Per Sample",
		"Samples Per Pixel",
		"X-Resolution",
		"Y-Resolution",
		"Resolution Unit",
		"Compression",
		"Focal Plane X-Resolution",
		"Focal Plane Y-Resolution",
		"Focal Plane Resolution Unit",
		"Software",
		"Copyright",
		"Exif Version",
		"Serial Number",
		"Image Number",
		"Exposure",
		"Exposure Bias",
		"Exposure Mode",
		"Exposure Program",
		"Focal Length",
		"Aperture",
		"Max Aperture Value",
		"Focus Mode",
		"Artist",
		"Lens",
		"Lens Info",
		"Lens ID",
		"Metering Mode",
		"Firmware",
		"Subject Distance",
		"Subject Distance Range",
		"ISO Speed",
		"User Comment",
		"Make",
		"Model",
		"Orientation",
		"Light Source",
		"Scene Capture Type",
		"Scene Type",
		"Focal Length In35mm Format",
		"Shooting Mode",
		"Planar Configuration",
		"Flash Setting",
		"Flash Mode",
		"Flash",
		"Flashpix Version",
		"Rotation",
		"White Balance",
		"Color Space",
		"Gain Control",
		"Digital Zoom Ratio",
		"Contrast",
		"Saturation",
		"Sharpness",
		"Brightness",
		"Hue Adjustment",
		"Date and Time (Original)",
		"Date and Time (Modified)",
		"Date and Time (Digitized)",
		"Date Created",
		"Time Created",
		"Creator Tool",
		"Metadata Date",
		"Format",
		"Custom Rendered",
		"White Point",
		"Photometric Interpretation",
		"Components Configuration",
		"File Source",
		"Digital Camera",
		"Film Scanner",
		"Reflection Print Scanner",
		"YCbCr Positioning",
		"Centered",
		"Co-sited",
		"Image Quality",
		"Focal Length (35mm format)",
		"Quality",
		"Color Mode",
		"Lens Type",
		"Lens Model",
		"Focus Distance",
		"Sensing Method",
		"Color sequential area",
		"Color sequential linear",
		"One-chip color area",
		"Three-chip color area",
		"Trilinear",
		"Two-chip color area",
		"Auto, Fired",
		"Auto, Fired, Red-eye reduction",
		"Auto, Fired, Red-eye reduction, Return detected",
		"Auto, Fired, Return detected",
		"Did not fire",
		"Fired",
		"Fired, Red-eye reduction",
		"Off, Did not fire",
		"Fired, Red-eye reduction, Return detected",
		"Fired, Return detected",
		"No Flash",
		"On, Fired",
		"On, Red-eye reduction",
		"On, Red-eye reduction, Return detected",
		"On, Return detected",
		"n/a",
		"inches",
		"Uncompressed",
		"Chunky",
		"Planar",
		"Noise Reduction",
		"4294967295 m",
		"Horizontal (normal)",
		"Mirror horizontal",
		"Mirror vertical",
		"High",
		"Low",
		"Normal",
		"Manual",
		"Unknown",
		"Unknown (0)",
		"Auto",
		"None",
		"Standard",
		"Not Defined",
		"Directly photographed",
		"Landscape",
		"Portrait",
		"Low gain up",
		"High gain up",
		"Aperture Priority",
		"Aperture-priority AE",
		"Shutter Priority",
		"Shutter speed priority AE",
		"Program AE",
		"Action (High speed)",
		"Creative (Slow speed)",
		"Multi-segment",
		"Multi-spot",
		"Point",
		"Center-weighted Average",
		"Average",
		"Other",
		"Partial",
		"Spot",
		"Single-Frame"
	};

	/**
	 * Used for any zh locale whose country is not TW; some entries repeat because several English
	 * values map to one translation.
	 */
	private static final String[] simplifiedChineseLabels = new String[] {
		"JFIF版本",
		"图像描述",
		"图像宽度",
		"图像高度",
		"采样比特位数",
		"每像素采样点数",
		"X方向分辨率",
		"Y方向分辨率",
		"分辨率单位",
		"压缩",
		"焦平面X分辨率",
		"焦平面Y分辨率",
		"焦平面分辨率单位",
		"软件",
		"版权所有",
		"Exif版本",
		"序列号",
		"图片编号",
		"快门",
		"曝光补偿",
		"曝光模式",
		"曝光程序",
		"焦距",
		"光圈",
		"最大光圈",
		"对焦模式",
		"作者",
		"镜头",
		"镜头信息",
		"镜头ID",
		"测光模式",
		"固件",
		"目标距离",
		"目标距离范围",
		"ISO感光度",
		"用户注释",
		"制造厂商",
		"相机型号",
		"方向",
		"光源",
		"场景模式",
		"场景类型",
		"等效于35mm焦距",
		"拍摄模式",
		"像素存放格式",
		"闪光灯设置",
		"闪光灯模式",
		"闪光灯",
		"Flashpix版本",
		"旋转",
		"白平衡",
		"颜色空间",
		"增益控制",
		"数码缩放比率",
		"对比度",
		"饱和度",
		"锐度",
		"亮度",
		"色相调整",
		"原始时间",
		"修改时间",
		"数码化时间",
		"创建日期",
		"创建时间",
		"生成工具",
		"元数据日期",
		"格式",
		"自定义图像处理",
		"白点",
		"像素组成",
		"颜色方案",
		"文件来源",
		"数码相机",
		"胶片扫描仪",
		"反射扫描仪",
		"YCbCr像素结构",
		"中心",
		"一致",
		"图片质量",
		"等效于35mm焦距",
		"画质",
		"色彩模式",
		"镜头类型",
		"镜头型号",
		"焦点距离",
		"感光模式",
		"色彩连续区域感应器",
		"色彩连续线性感应器",
		"单片色彩区感应器",
		"3片色彩区传感器",
		"3线传感器",
		"2片色彩区传感器",
		"开 (自动闪光)",
		"开 (自动闪光，减轻红眼)",
		"开 (强制闪光，减轻红眼，检测返回光)",
		"开 (自动闪光，检测返回光)",
		"闪光灯未亮",
		"闪光灯亮",
		"开 (减轻红眼)",
		"关，未闪光",
		"开 (减轻红眼，检测返回光)",
		"开 (检测返回光)",
		"无闪光功能",
		"开 (强制闪光)",
		"开 (强制闪光(减轻红眼))",
		"开 (强制闪光，减轻红眼，检测返回光)",
		"开 (强制闪光，检测返回光)",
		"未设置",
		"英寸",
		"未压缩",
		"连续",
		"分散",
		"减少噪点",
		"无限远",
		"水平 (标准)",
		"水平镜像",
		"垂直镜像",
		"高",
		"低",
		"标准",
		"手动",
		"未知",
		"未知 (0)",
		"自动",
		"无",
		"标准",
		"未定义",
		"图片直出",
		"风景",
		"人像",
		"低增益",
		"高增益",
		"光圈优先",
		"光圈优先",
		"快门优先",
		"快门优先",
		"程序自动曝光",
		"运动摄影",
		"创意摄影",
		"多分区测光",
		"多点测光",
		"点测光",
		"中央重点测光",
		"平均",
		"其它",
		"部分测光",
		"点测光",
		"单帧"
	};

	/**
	 * Chosen only when the default locale's language is zh and its country is TW, compared
	 * ignoring case.
	 */
	private static final String[] traditionalChineseLabels = new String[] {
		"JFIF版本",
		"圖像描述",
		"圖像寬度",
		"圖像高度",
		"採樣位元數",
		"每圖元採樣點數",
		"X方向解析度",
		"Y方向解析度",
		"解析度單位",
		"壓縮",
		"焦平面X解析度",
		"焦平面Y解析度",
		"焦平面解析度單位",
		"軟體",
		"版權所有",
		"Exif版本",
		"序號",
		"圖片編號",
		"快門",
		"曝光補償",
		"曝光模式",
		"曝光程式",
		"焦距",
		"光圈",
		"最大光圈",
		"對焦模式",
		"作者",
		"鏡頭",
		"鏡頭資訊",
		"鏡頭ID",
		"測光模式",
		"固件",
		"目標距離",
		"目標距離範圍",
		"ISO感光度",
		"用戶注釋",
		"製造廠商",
		"相機型號",
		"方向",
		"光源",
		"場景模式",
		"場景類型",
		"等效於35mm焦距",
		"拍攝模式",
		"圖元存放格式",
		"閃光燈設置",
		"閃光燈模式",
		"閃光燈",
		"Flashpix版本",
		"旋轉",
		"白平衡",
		"色彩空間",
		"增益控制",
		"數碼縮放比率",
		"對比度",
		"飽和度",
		"銳度",
		"亮度",
		"色相調整",
		"原始時間",
		"修改時間",
		"數碼化時間",
		"創建日期",
		"創建時間",
		"生成工具",
		"元數碼日期",
		"格式",
		"自訂影像處理",
		"白點",
		"圖元組成",
		"顏色方案",
		"文檔來源",
		"數碼相機",
		"膠片掃描器",
		"反射掃描器",
		"YCbCr圖元結構",
		"中心",
		"一致",
		"圖片品質",
		"等效於35mm焦距",
		"畫質",
		"色彩模式",
		"鏡頭類型",
		"鏡頭型號",
		"焦點距離",
		"感光模式",
		"色彩連續區域感應器",
		"色彩連續線性感應器",
		"單片色彩區感應器",
		"3片色彩區感測器",
		"3線感測器",
		"2片色彩區感測器",
		"開 (自動閃光)",
		"開 (自動閃光，減輕紅眼)",
		"開 (強制閃光，減輕紅眼，檢測返回光)",
		"開 (自動閃光，檢測返回光)",
		"閃光燈未亮",
		"閃光燈亮",
		"開 (減輕紅眼)",
		"關，未閃光",
		"開 (減輕紅眼，檢測返回光)",
		"開 (檢測返回光)",
		"無閃光功能",
		"開 (強制閃光)",
		"開 (強制閃光(減輕紅眼))",
		"開 (強制閃光，減輕紅眼，檢測返回光)",
		"開 (強制閃光，檢測返回光)",
		"未設置",
		"英寸",
		"未壓縮",
		"連續",
		"分散",
		"減少噪點",
		"無限遠",
		"水平 (標準)",
		"水平鏡像",
		"垂直鏡像",
		"高",
		"低",
		"標準",
		"手動",
		"未知",
		"未知 (0)",
		"自動",
		"無",
		"標準",
		"未定義",
		"圖片直出",
		"風景",
		"人像",
		"低增益",
		"高增益",
		"光圈優先",
		"光圈優先",
		"快門優先",
		"快門優先",
		"程式自動曝光",
		"運動攝影",
		"創意攝影",
		"多分區測光",
		"多點測光",
		"點測光",
		"中央重點測光",
		"平均",
		"\u5176\u7942",
		"部分測光",
		"點測光",
		"單幀"
	};

	/**
	 * Stays null for non-Chinese locales, which makes localize return its input untouched.
	 */
	private static String[] localLabels = null;

	/**
	 * Built by initLocale from tagNames; null until that call.
	 */
	private static Map<String, Integer> tagIndices;

	// Maps an English label to the current locale's label, or returns it unchanged.
	static String localize(String tag) {
		if (localLabels == null) {
			return tag;
		}

		// Linear scan that stops at the first exact, case-sensitive match; with zh_CN, "Auto" is
		// found at its position and yields "自动". A string not in the table falls through and is
		// returned as given.
		for (int i = 0; i < englishLabels.length; i++) {
			if (englishLabels[i].equals(tag)) {
				return localLabels[i];
			}
		}
		return tag;
	}

	/**
	 * Reads the JVM default locale once; later changes to the default take effect only if this is
	 * called again.
	 */
	public static void initLocale() {
		Locale locale = Locale.getDefault();
		// A non-Chinese locale leaves localLabels as it was, so a second call after switching away
		// from Chinese keeps the earlier table.
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			if (locale.getCountry().equalsIgnoreCase("tw")) {
				localLabels = traditionalChineseLabels;
			} else {
				localLabels = simplifiedChineseLabels;
			}
		}

		// The map is rebuilt on every call, and each name maps to its position in tagNames.
		tagIndices = new HashMap<String, Integer>();
		for (int i = 0; i < tagNames.length; i++) {
			tagIndices.put(tagNames[i], i);
		}
	}

	/**
	 * 0xFFFF is the value for a name outside tagNames; it is assigned only here, so an instance
	 * renamed from a listed name to an unlisted one keeps the earlier position.
	 */
	public int index = 0xFFFF;

	String name;
	String value;

	/**
	 * Equal only when both trimmed name and trimmed value match exactly, case included; a null
	 * name or value on either side throws.
	 */
	public boolean matches(ExifTag tag) {
		return (name.equals(tag.name) && value.equals(tag.value));
	}

	/**
	 * The name is trimmed before lookup, so " Aperture " matches "Aperture" and sets index to 5.
	 */
	public void setName(String name) {
		this.name = name.trim();
		// Unlisted names leave index untouched rather than resetting it.
		if (tagIndices.containsKey(this.name)) {
			index = tagIndices.get(this.name);
		}
	}

	/**
	 * Trimming here keeps matches and localize comparing without surrounding whitespace.
	 */
	public void setValue(String value) {
		this.value = value.trim();
	}

	@Override
	public String toString() {
		// Both parts are localized separately; with zh_CN, name "ISO Speed" and value "100" render
		// as the white label "ISO感光度" followed by ": 100" and a line break, since "100" is not in
		// the table.
		return "<font color=\"#FFFFFF\">" + localize(name) + "</font>: " + localize(value) + "<br/>";
	}
}
