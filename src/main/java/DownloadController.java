import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Drives three forms: download settings, loading progress and notices. The transfer itself runs on
 * a worker thread started per download.
 */
public final class DownloadController implements CommandListener, Runnable {

    private Navigator navigator; // Navigator
    private FileManager fileManager;

	// Интерфейс программы
	private Form loadingForm;
    private Gauge progressGauge; // Индикатор процесса загрузки
	private StringItem statusItem; // Время или скорость загрузки
	private StringItem infoItem; // Скорость загрузки
	private Command stopCommand;

	public Form downloadForm;
    private TextField urlField;
    private TextField fileNameField;
    private ChoiceGroup resumeOption;
    private ChoiceGroup afterDownloadOption;
	private Command downloadCommand = new Command("Download", Command.SCREEN, 1);
    private Command saveCommand = new Command("Simpan di...", Command.SCREEN, 2);
	private Command infoCommand = new Command("Info file", Command.SCREEN, 3);
	private Command browserCommand = new Command("Browser", Command.BACK, 4);
	private Form notifyForm;
	private StringItem notifyItem;
	private Command okCommand;

   	private String url; // Адрес запроса
    private String fileName; // Имя для сохранения принятого файла
	public String initialUrl; // Ссылка для поля ввода по дефолту (передается извне)
	private boolean cancelled;
	private HttpConnection connection;
	private int responseCode;
	private InputStream inputStream;
	private int bufferLength;
	private int chunkCount;
	private boolean downloadPending;
	private boolean resumeDownload;
	private boolean returnToBrowser;
	private Thread worker;
	private File file;
	private int fileHandle;
	private String httpMethod;

    public DownloadController(Navigator navigator) {
		this.navigator = navigator;

		downloadForm = new Form("Download");
		fileManager = new FileManager(navigator, downloadForm);
		resumeOption = new ChoiceGroup("Opsi download", Choice.MULTIPLE);
		resumeOption.append("Lanjutkan download setelah GPRS terputus", null);
		afterDownloadOption = new ChoiceGroup("Opsi setelah download", Choice.MULTIPLE);
		afterDownloadOption.append("Kembali ke browser", null);
		urlField = new TextField("URL:", "", 0xFF, TextField.URL);
		fileNameField = new TextField("Simpan sebagai:", fileManager.rootPath, 0xFF, TextField.ANY);
		downloadForm.addCommand(downloadCommand);
		downloadForm.addCommand(saveCommand);
		downloadForm.addCommand(infoCommand);
		downloadForm.addCommand(browserCommand);
		downloadForm.append(urlField);
		downloadForm.append(fileNameField);
		downloadForm.append(resumeOption);
		downloadForm.append(afterDownloadOption);
		downloadForm.setCommandListener(this);
		downloadPending = true;
		resumeDownload = false;
		returnToBrowser = true;

		// Лоадер для индикации процесса
		loadingForm = new Form("Loading file");
		progressGauge = new Gauge("\u041c\u0435\u043fgh\u0447b\u0447\u043fgi s\u0435\u0433v\u0435\u0433. \u0422\u0447\u043fgg\u0447", false, 9, 0);
		statusItem = new StringItem("", "");
		infoItem = new StringItem("", "");
		stopCommand = new Command("Berhenti", Command.SCREEN, 1);

		loadingForm.addCommand(stopCommand);
		loadingForm.append(progressGauge);
		loadingForm.append(statusItem);
		loadingForm.append(infoItem);
		loadingForm.setCommandListener(this);

		notifyForm = new Form("Notifikasi");
		okCommand = new Command("OK", Command.OK, 1);
		notifyItem = new StringItem("", "");
		notifyForm.addCommand(okCommand);
		notifyForm.append(notifyItem);
		notifyForm.setCommandListener(this);
    }

	// Показать форму с настройками закачки файла (вызывается извне)
    public final void showDownloadForm() {
		url = initialUrl;
		urlField.setString(url);
		// The save path is the root folder and the last part of the URL.
		String name = urlField.getString();
		fileNameField.setString(fileManager.rootPath + name.substring(name.lastIndexOf('/') + 1));

		// Возвращаться ли в браузер после загрузки
		afterDownloadOption.setSelectedIndex(0, returnToBrowser);
		navigator.show(downloadForm);
    }


	// Начать закачку файла
    private void startDownload(String url, String fileName, boolean resumeDownload, boolean returnToBrowser) {
		// Сделать отметки о том, что загрузка началась/идет
		downloadPending = true;
		this.url = url;
		this.fileName = fileName;
		this.resumeDownload = resumeDownload;
		this.returnToBrowser = returnToBrowser;
		// Показать лоадер для индикации процесса
		navigator.show(loadingForm);
		// Network and file I/O run off the command listener thread, so the form stays responsive
		// and Stop can still be pressed.
		worker = new Thread(this);
		worker.start();
    }

	// A new worker waits here until a stopped one has left, as both use the same file and connection.
	public final synchronized void run() {
		try {
	    	// Clearing the flag first keeps an earlier Stop from ending this new download.
	    	resetCancelled();
	    	if (downloadPending) download(url, fileName, resumeDownload, returnToBrowser);
		} catch (Exception e) {
	    	// A failure releases the file and connection and is shown in the notice.
	    	System.out.println(e);
	    	closeConnections();
	    	showNotice("Error", e.getMessage());
		}
	}

    private void resetCancelled() {
		cancelled = false;
    }

    private void cancel() {
		cancelled = true;
    }

    private void download(String url, String fileName, boolean resumeDownload, boolean returnToBrowser) throws Exception {
		String loadingText = "Loading file";
		String savingText = "\u041c\u0435\u043fgh\u0447b\u0447\u043fgi s\u0435\u0433v\u0435\u0433. \u0422\u0447\u043fgg\u0447";
		String sizeText = "";
		String timeText = "";
		String speedText = "";
		updateProgress(loadingText, savingText, sizeText, timeText, 0);

		// Открываем файл на запись
		file = new File();
		fileHandle = file.open(fileName);
		// A negative handle means the open failed.
		if (fileHandle < 0)
			throw new Exception("Mengalami  masalah  saat  membuka  file: " + fileName);

		// Быем в дверь соединением
		connection = (HttpConnection) Connector.open(url);

		// Если включен режим докачки - переходим в конец недокаченного файла
		// и запрашиваем у сервера оставшуюся часть
		int storedSize = 0;
		// Resume appends: the write position moves to the current file length, and the request
		// asks for the rest, e.g. 5000 bytes on disk gives "bytes=5000-".
		if (resumeDownload) {
	    	storedSize = file.length(fileHandle);
	    	file.seek(fileHandle, storedSize);

	    	// Запрашиваем продолжение и проверяем параметр Accept-Ranges
	    	connection.setRequestProperty("Range", "bytes=" + storedSize + "-");
	    	String ranges = connection.getHeaderField("Accept-Ranges");
	    	if ((ranges == null || ranges.toUpperCase().equals("NONE")) && storedSize > 0)
				throw new IOException("Server tidak mendukung resume download");
		}

		// Проверяем код ответа
		responseCode = connection.getResponseCode();
		// Only 200 and 206 are accepted; any other code ends the download with the server's
		// message.
		if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL)
	    	throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage());

 		// Загружаем файл целиком
		if (!resumeDownload) {
	    	file.close(fileHandle);
	    	File.delete(fileName);
	    	fileHandle = file.open(fileName);
		}

		// Определяем размер файла (если это возможно)
		int dataSize = (int) connection.getLength();
		// A 206 answer's length is that of the rest, so the bytes already stored are added.
		if (responseCode == HttpConnection.HTTP_PARTIAL && dataSize > 0) dataSize += storedSize;
		// Reading happens when starting from zero, or when the whole length is known and exceeds
		// the bytes already stored; otherwise nothing is read.
		if (storedSize == 0 || (dataSize > 0 && storedSize < dataSize)) {

			// Вся необходимая информация получена - стартуем работу
			int speed = 0; // Скорость чтения в байтах/с
			long startTime = System.currentTimeMillis(); // Время начала загрузки
			int fullDataSizeKb;
			if (dataSize > 0) {
				// Sizes are truncated to whole KB, e.g. 2500 bytes gives 2. Under 1024 bytes this
				// gives 0 and the unknown-size display.
				fullDataSizeKb = dataSize / 1024;
				savingText = "Simpan file";
				sizeText = "Ukuran: " + fullDataSizeKb + "Kb";
				timeText = "Waktu: ?";
				speedText = "Kecepatan: ?";
				updateProgress(savingText, sizeText, timeText, speedText, fullDataSizeKb);
			} else {
				fullDataSizeKb = 0;
				savingText = "Simpan file";
				sizeText = "Ukuran: ?";
				timeText = "Kecepatan: ?";
				updateProgress(savingText, sizeText, timeText, speedText, 0);
			}

			// Открываем поток и начинаем закачивать файл
			inputStream = connection.openInputStream();
			chunkCount = 0;
			byte[] buffer = new byte[1024];
			// Bytes are read one at a time into a 1 KB block, and only full blocks are written
			// inside the loop.
			for (bufferLength = 0; ;) {

	    		// Получаем байт из потока
	    		// Если это конец данных - выходим
	    		int ch = inputStream.read();
	    		if (ch == -1) break;

	    		// Заполняем им блок полностью
	    		buffer[bufferLength] = (byte) ch;
	    		bufferLength++;

	    		// Если блок заполнен - пишем его в файл
	    		if (bufferLength == buffer.length) {

					// Пишем в файл
					file.write(fileHandle, buffer, 0, bufferLength);

					// Получаем время и считаем скорость
					int receivedKb = (storedSize + bufferLength) / 1024 + chunkCount; // Количество принятых кб
					long elapsed = System.currentTimeMillis() - startTime; // Время с начала загрузки
					if (elapsed != 0)
		    			speed = (int)(1000L * (chunkCount * 1024 + bufferLength) / elapsed);
					bufferLength = 0; // Обнуляем локальный буфер
					chunkCount++; // Увеличиваем порядковый номер шага

					// Обновляем индикатор
					if (fullDataSizeKb > 0) {
		    			// Example: 100 KB total, 20 KB received at 2048 B/s gives 40 s, shown as
		    			// "0:40". A zero rate shows 0.
		    			int timeLeft = speed > 0 ? 1024 * (fullDataSizeKb - receivedKb) / speed : 0; // Оставшееся время в секундах
		    			int minutesLeft = timeLeft / 60;
		    			int secondsLeft = timeLeft % 60;
		    			savingText = "Simpan file" + (receivedKb * 100 / fullDataSizeKb) + "%";
		    			sizeText = receivedKb + "Kb/" + fullDataSizeKb + "Kb";
		    			timeText = "Waktu: " + minutesLeft + ":" + (secondsLeft < 10 ? "0" : "") + secondsLeft;
		    			speedText = "Kecepatan: " + speed + " B/s";
		    			updateProgressValue(savingText, sizeText, timeText, speedText, receivedKb);
					} else {
		    			savingText = "Simpan file";
		    			sizeText = receivedKb + "Kb";
		    			speedText = "Kecepatan: " + speed + " B/s";
		    			updateProgressValue(savingText, sizeText, speedText, "", 0);
					}
	    		}

	    		// Если закачка была отменена извне - выходим
	    		if (cancelled) break;
			}

			// Если в файле еще остались данные, но они не заполняют весь блок, то пишем их в любом случае
			if (bufferLength > 0) file.write(fileHandle, buffer, 0, bufferLength);
		}

		if (!cancelled && !returnToBrowser)
			showNotice("Loading file", "Downloading завершена успешно");
		if (!cancelled && returnToBrowser) {
	    	try {
				// Returns to the browser screen and releases the file and connection.
				commandAction(browserCommand, loadingForm);
				closeConnections();
				return;
	    	} catch (Exception e) {
				showNotice("Error", e.getMessage());
			}
		}

		// Разрываем соединение
		cancelled = true;
		closeConnections();
    }

    /**
     * Opens its own request to the URL and returns the error on any failure. The finally block also
     * resets the method and closes the shared file handle.
     */
    private String getUrlInfo(String url) {
		try {
	    	connection = (HttpConnection) Connector.open(url);
	    	return "URL: " + url
				+ "\n\nDate: " + new Date(connection.getDate())
				+ "\n\nLast Modified: " + new Date(connection.getLastModified())
				+ "\n\nExpiration: " + new Date(connection.getExpiration())
				+ "\n\nProtocol: " + connection.getProtocol()
				+ "\n\nRequest Method: " + connection.getRequestMethod()
				+ "\n\nResponse Message: " + connection.getResponseMessage()
				+ "\n\nResponse Code: " + connection.getResponseCode()
				+ "\n\nLength: " + (int) connection.getLength();
		} catch (Exception e) {
	    	return e.toString();
		} finally {
			closeConnections();
		}
    }

 	// Освобождение ресурсов, задействованных в соединении
    private void closeConnections() {
		// Each resource is closed in its own try, so one failing close does not skip the others.
		setMethod("GET");
		try {
	    	if (file     != null) file.close(fileHandle);
		} catch (Exception e) {System.out.println(e);}
		try {
	    	if (connection != null) connection.close();
		} catch (Exception e) {System.out.println(e);}
		try {
	    	if (inputStream  != null) inputStream.close();
		} catch (Exception e) {System.out.println(e);}
    }

    private void setMethod(String httpMethod) {
		this.httpMethod = httpMethod;
		// Any value other than "POST" becomes "GET".
		if (!this.httpMethod.equals("POST"))
	    	this.httpMethod = "GET";
    }


	private void updateProgress(String title, String gaugeLabel, String status, String info, int fullDataSizeKb) {
		loadingForm.setTitle(title);
		progressGauge.setLabel(gaugeLabel);
		statusItem.setText(status + "\n");
		infoItem.setText(info);
		// When the size is unknown (0), the gauge maximum is 1, because a gauge cannot have a zero
		// range.
		progressGauge.setMaxValue(fullDataSizeKb > 0 ? fullDataSizeKb : 1);
		progressGauge.setValue(0);
	}

	private void updateProgressValue(String title, String gaugeLabel, String status, String info, int receivedKb) {
		loadingForm.setTitle(title);
		progressGauge.setLabel(gaugeLabel);
		statusItem.setText(status);
		statusItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		infoItem.setText(info);
		infoItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		progressGauge.setValue(receivedKb);
	}

	private void showNotice(String title, String alert) {
		notifyItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		notifyForm.setTitle(title);
		notifyItem.setText(alert);
		navigator.show(notifyForm);
	}

	public final void commandAction(Command command, Displayable current) {
		if (command == downloadCommand) {
 		   	url = urlField.getString();
 		   	fileName = fileNameField.getString();
 		   	startDownload(url, fileName, resumeOption.isSelected(0), afterDownloadOption.isSelected(0));
 		   	return;
		}
		if (command == saveCommand) {
	    	fileManager.showPathPicker(fileNameField, true);
	    	return;
		}
		// The request runs on its own thread, so the screen does not wait for the network.
		if (command == infoCommand) {
			new Thread() {
				public void run() {
					showNotice("URL info", getUrlInfo(urlField.getString()));
				}
			}.start();
			return;
		}
		if (command == okCommand) {
	    	closeConnections();
	    	navigator.show(null);
	    	return;
		}
		// Stop only raises the flag; the worker leaves its loop at the next byte it reads.
		if (command == stopCommand) {
	    	cancel();
	    	navigator.show(null);
	    	return;
		}
		if (command == browserCommand) {
	    	navigator.show(navigator.browserScreen);
	    	return;
		}
    }
}
