/*
 * Generates batchSize synthetic rows matching rowMeta. Each field is drawn either from a supplied
 * list of candidate values or as a random value of its data type. A strong SecureRandom drives
 * every random choice, and each row is logged along with the field names. The row counter sits on
 * the input rather than on the iterator, so all iterators created from one instance share a single
 * budget of rows.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.MathContext;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

public class RandomStreamInput implements CustomizedInput {

	private final static Log         log       = LogFactory.getLog(RandomStreamInput.class);

	private final RowMeta            rowMeta;

	private final int                batchSize;

	private final Map<String, Object[]> values;

	private int                      count     = 0;

	private final SecureRandom       random;

	public RandomStreamInput(RowMeta rowMeta, int batchSize,Map<String, Object[]> values) {
		this.rowMeta = rowMeta;
		// A batch size of zero or less falls back to 10000 rows.
		if (batchSize > 0) {
			this.batchSize = batchSize;
		} else {
			this.batchSize = 10000;
		}
		this.values = values;

		try {
			// getInstanceStrong throws NoSuchAlgorithmException when the platform configures no
			// strong algorithm; that is rethrown as a DataEngineException with code INPUT_1000.
			this.random = SecureRandom.getInstanceStrong();
		} catch (NoSuchAlgorithmException e) {
			throw new DataEngineException(DataEngineErrorCode.INPUT_1000, e.getMessage(), e);
		}
	}

	@Override
	public Iterator<Object[]> createIterator() {
		return new Iterator<Object[]>() {

			@Override
			public boolean hasNext() {
				return count < batchSize;
			}

			@Override
			public Object[] next() {
				count++;
				Object[] row = new Object[rowMeta.getFieldCount()];
				for (int i = 0; i < rowMeta.getFieldCount(); i++) {
					Field field = rowMeta.getField(i);
					// prefer a random pick from the supplied candidate values, otherwise generate by data type
					if (null != values && !values.isEmpty() && null != values.get(field.getName()) && values.get(field.getName()).length >0) {
						Object[] candidates = values.get(field.getName());
						// The draw is taken modulo the candidate count, so the index is always in
						// range. For example, 3 candidates and a draw of 742 pick index 1.
						row[i] = candidates[random.nextInt(1000) % candidates.length];
					} else {
						if (field.getDataType().equals(DataType.LongType)) {
							// Long fields get the current nanoTime rather than a random draw.
							row[i] = System.nanoTime();
						} else if (field.getDataType().equals(DataType.BigDecimalType)) {
							int randomInt = random.nextInt(1000);
							int randomFraction = random.nextInt(1000);
							// The integer part is 0 to 999 plus 0 to 999 thousandths; for example,
							// draws of 437 and 125 give 437.125.
							row[i] = new BigDecimal(randomInt).add(new BigDecimal(randomFraction).divide(
									new BigDecimal(1000), MathContext.DECIMAL64));
						} else if (field.getDataType().equals(DataType.BooleanType)) {
							row[i] = random.nextInt(1000) % 2 == 0;
						} else if (field.getDataType().equals(DataType.DateType)||field.getDataType().equals(DataType.TimestampType) ) {
							// random date within five years before or after now
							long start = System.currentTimeMillis()-5*365*24*3600*1000L;
							// 5*365*24*3600 is 157680000, which still fits an int. The trailing
							// 1000L makes the last product a long of 157680000000 ms.
							long end = System.currentTimeMillis()+5*365*24*3600*1000L;
							// nextDouble lies in [0, 1), so the result covers the ten-year span
							// from start up to, but excluding, end.
							long randomTime = start + (long) (random.nextDouble() * (end - start));
			                row[i] = new Date(randomTime);
						} else if (field.getDataType().equals(DataType.IntegerType)) {
							row[i] = random.nextInt(1000);
						} else if (field.getDataType().equals(DataType.DoubleType)) {
							row[i] = random.nextDouble();
						} else {
							// Any other type gets a string of 1 to 10 characters.
							row[i] = generateRandomString(random.nextInt(10)+1);
						}
					}
				}
				// Every generated row is written at info level, so large batches produce one log
				// entry per row.
				log.info("\r\n"+JSON.toJSONString(rowMeta.getFieldNames())+"\r\n"+JSON.toJSONString(row));
				return row;
			}

			  private String generateRandomString(int length) {
		            String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		            StringBuilder sb = new StringBuilder(length);
		            for (int i = 0; i < length; i++) {
		                int index = random.nextInt(characters.length());
		                sb.append(characters.charAt(index));
		            }
		            return sb.toString();
		        }

		};
	}

	@Override
	public void close() {

	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

}
